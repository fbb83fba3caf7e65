package de.beltevia.media.ui

import de.beltevia.media.AppState
import de.beltevia.media.api.CatalogItem

/** Das Anklicken eines Katalog-Postens: legt dessen Screen auf die Navigation. */
internal class OpenCatalogItemAction(private val app: AppState, private val c: CatalogItem) : () -> Unit {
    override fun invoke() {
        // The target screen is chosen by screen(c) from the item.
        // The screen is built anew from item on every click.
        app.nav.push(screen(c))
    }
}
