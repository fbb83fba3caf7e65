/*
 * Chains a tie-breaker onto another comparator: equal results fall back to sortKey() order.
 */
package de.beltevia.media.ui

import de.beltevia.media.api.CatalogItem

internal class ThenBySortKey<T>(private val previous: Comparator<CatalogItem>) : Comparator<CatalogItem> {
    override fun compare(a: CatalogItem, b: CatalogItem): Int {
        val first = previous.compare(a, b)
        if (first != 0) return first
        // compareValues ranks null keys before non-null ones.
        return compareValues(a.sortKey(), b.sortKey())
    }
}
