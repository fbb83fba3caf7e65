/*
 * Click handler that pushes the screen built from the given catalog item onto the app's
 * navigation.
 */
package de.beltevia.media.ui

import de.beltevia.media.AppState
import de.beltevia.media.api.CatalogItem

internal class PersonScreenClick(
    private val app: AppState, private val catalogItem: CatalogItem
) : () -> Unit {
    override fun invoke() {
        app.nav.push(screen(catalogItem))
    }
}
