/*
 * Looks up the library and its items at the given index and renders them as a SectionRow of
 * PosterCards. Its callbacks are wrapped in remember, keyed on app and the library or item, so
 * recomposition reuses them instead of building new lambdas.
 */
package de.beltevia.media.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import de.beltevia.media.AppState
import de.beltevia.media.Screen
import de.beltevia.media.api.CatalogItem
import de.beltevia.media.api.Library

/** One home section: a library's titled poster row. */
@Composable
internal fun LazyItemScope.SectionItemContent(
    items: List<Pair<Library, List<CatalogItem>>>,
    index: Int,
    app: AppState,
) {
    // Throws if index is outside items.
    val (lib, libItems) = items[index]
    SectionRow(
        lib.name,
        libItems,
        remember { { item: CatalogItem -> item.id } },
        remember(app, lib) { { app.nav.push(Screen.Library(lib.id, lib.name)) } },
    ) { c ->
        PosterCard(
            c.title,
            meta(c),
            c.posterUrl,
            watched = c.watched,
            menu = menu(c),
            counts = seriesCounts(c),
            onClick = remember(app, c) { SectionItemClick({ app.nav.push(screen(it)) }, c) },
        )
    }
}
