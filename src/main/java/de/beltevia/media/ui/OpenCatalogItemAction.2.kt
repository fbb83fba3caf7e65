package de.beltevia.media.ui

import de.beltevia.media.AppState
import de.beltevia.media.api.CatalogItem

/** Das Anklicken eines Katalog-Postens: legt dessen Screen auf die Navigation. */
internal class OpenCatalogItemAction(
    private val app: AppState,
    private val item: CatalogItem,
) : () -> Unit {
    override fun invoke() {
        // The screen is built anew from item on every click.
        app.nav.push(screen(item))
    }
}
