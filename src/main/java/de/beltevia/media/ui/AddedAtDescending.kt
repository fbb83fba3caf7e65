package de.beltevia.media.ui

import de.beltevia.media.api.CatalogItem

/** Absteigend nach Hinzufüge-Datum (neu zuerst), verglichen werden die ersten 10 Zeichen. */
internal class AddedAtDescending : Comparator<CatalogItem> {
    /**
     * Arguments are swapped to sort descending; equal 10-character prefixes compare as 0.
     */
    override fun compare(a: CatalogItem, b: CatalogItem): Int =
        compareValues(b.addedAt.take(10), a.addedAt.take(10))
}
