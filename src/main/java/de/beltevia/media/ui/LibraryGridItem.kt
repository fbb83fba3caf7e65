/*
 * Renders one library grid cell: the entry at the given index becomes a poster card, and clicking
 * it pushes that item's screen onto the app's navigation.
 */
package de.beltevia.media.ui

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import de.beltevia.media.AppState
import de.beltevia.media.api.CatalogItem

internal class LibraryGridItem(private val items: List<Any?>, private val app: AppState) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope, index: Int) {
        // Every entry in items must be a CatalogItem, or this cast throws.
        val c = items[index] as CatalogItem
        // The click lambda is remembered per app and item, so recompositions reuse it until either
        // changes.
        GridPosterCard(
            c.title,
            meta(c),
            c.posterUrl,
            c.watched,
            menu(c),
            seriesCounts(c),
            remember(app, c) { { app.nav.push(screen(c)) } },
        )
    }
}
