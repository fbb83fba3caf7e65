package de.beltevia.media.ui

import de.beltevia.media.api.CatalogItem

/** newest first by added date */
private class AddedAtDescending<T> : Comparator<CatalogItem> {
    /**
     * Only the first 10 characters count, so later differences in addedAt tie.
     */
    override fun compare(a: CatalogItem, b: CatalogItem): Int =
        compareValues(b.addedAt.take(10), a.addedAt.take(10))
}
