/*
 * Click action that pushes the screen built from the given catalog item onto app navigation.
 */
package de.beltevia.media.ui

import de.beltevia.media.AppState
import de.beltevia.media.api.CatalogItem

internal class SearchSeriesPosterAction(private val app: AppState, private val c: CatalogItem) : () -> Unit {

    override operator fun invoke() {
        app.nav.push(screen(c))
    }
}
