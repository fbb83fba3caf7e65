package de.beltevia.media.ui

import de.beltevia.media.AppState
import de.beltevia.media.api.CatalogItem

private class OpenCatalogItemAction(private val app: AppState, private val c: CatalogItem) : () -> Unit {
    override fun invoke() {
        // The target screen is chosen by screen(c) from the item.
        app.nav.push(screen(c))
    }
}
