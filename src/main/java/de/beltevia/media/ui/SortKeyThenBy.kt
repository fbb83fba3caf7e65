/*
 * Uses prev as the primary order and falls back to ascending sortKey() only when prev ranks two
 * items equal.
 */
package de.beltevia.media.ui

import de.beltevia.media.api.CatalogItem

internal class SortKeyThenBy(private val prev: Comparator<CatalogItem>) : Comparator<CatalogItem> {
    override fun compare(a: CatalogItem, b: CatalogItem): Int {
        val c = prev.compare(a, b)
        return if (c != 0) c else compareValues(a.sortKey(), b.sortKey())
    }
}
