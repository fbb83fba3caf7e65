/*
 * Draws one grid cell: it looks up the catalog item at the index and shows it as a poster card
 * with meta text, menu, series counts and an open action.
 */
package de.beltevia.media.ui

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import de.beltevia.media.AppState
import de.beltevia.media.api.CatalogItem

class PeopleScreenItem(
    private val items: List<@JvmSuppressWildcards CatalogItem>,
    private val app: AppState,
) : @Composable (LazyGridItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyGridItemScope, index: Int) {
        // The index must lie within items, and the scope parameter is not used.
        val c = items[index]
        // The click action is remembered with app and c as keys, so it is rebuilt only when one of
        // them changes.
        GridPosterCard(
            title = c.title,
            meta = meta(c),
            posterUrl = c.posterUrl,
            watched = c.watched,
            menu = menu(c),
            counts = seriesCounts(c),
            onClick = remember(app, c) { OpenCatalogItemAction(app, c) },
        )
    }
}
