/*
 * Binds one catalog item to an open callback as a no-argument click handler.
 */
package de.beltevia.media.ui

import de.beltevia.media.api.CatalogItem

/** Klick öffnet das Item. */
internal class SectionItemClick(
    private val open: (CatalogItem) -> Unit,
    private val c: CatalogItem,
) : () -> Unit {
    override fun invoke() {
        open(c)
    }
}
