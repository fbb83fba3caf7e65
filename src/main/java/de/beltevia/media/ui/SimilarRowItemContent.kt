/*
 * Draws one poster card in a lazy row from the catalog item at the given index.
 */
package de.beltevia.media.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import de.beltevia.media.AppState
import de.beltevia.media.api.CatalogItem

// Item-Content der „Ähnliche Medien"-Reihe: holt das Item per Index aus der Liste.
class SimilarRowItemContent(
    private val items: List<*>,
    private val app: AppState,
) {
    @Composable
    fun LazyItemScope.Item(index: Int) {
        // An element that is not a CatalogItem makes this cast throw.
        val c = items[index] as CatalogItem
        // The click lambda is remembered per app and item, and is reused until either changes.
        PosterCard(
            title = c.title,
            meta = meta(c),
            posterUrl = c.posterUrl,
            watched = c.watched,
            menu = menu(c),
            counts = seriesCounts(c),
            onClick = remember(app, c) { similarRowOpen(app, c) },
        )
    }
}
