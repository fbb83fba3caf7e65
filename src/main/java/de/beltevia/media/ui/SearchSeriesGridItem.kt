/*
 * Renders one series search result as a grid poster card. It reads the entry at the given index,
 * then derives the meta text, menu target and series counts from it. A click pushes the screen
 * built from that item.
 */
package de.beltevia.media.ui

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import de.beltevia.media.AppState
import de.beltevia.media.api.CatalogItem

class SearchSeriesGridItem(private val items: List<Any?>, private val app: AppState) {

    @Composable
    operator fun invoke(scope: LazyGridItemScope, index: Int) {
        // Every entry must be a CatalogItem, and any other type throws here.
        val c = items[index] as CatalogItem
        val title = c.title
        val metaText = meta(c)
        val posterUrl = c.posterUrl
        val watched = c.watched
        val target = menu(c)
        val counts = seriesCounts(c)
        // Click handler is cached and only rebuilt when app or item change
        val onClick = remember(app, c) { SearchSeriesPosterAction(app, c) }
        GridPosterCard(title, metaText, posterUrl, watched, target, counts, onClick)
    }
}
