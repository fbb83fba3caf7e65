/*
 * Orders catalog items ascending by sortKey(); compareValues ranks any null key first.
 */
package de.beltevia.media.ui

import de.beltevia.media.api.CatalogItem

internal class SortKeyAscending : Comparator<CatalogItem> {
    override fun compare(a: CatalogItem, b: CatalogItem) =
        compareValues(a.sortKey(), b.sortKey())
}
