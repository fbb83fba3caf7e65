/*
 * Gives the content type of the grid item at an index by applying contentType to it; indexes
 * outside items throw.
 */
package de.beltevia.media.ui

import de.beltevia.media.api.CatalogItem

class PeopleScreenContentType(
    private val contentType: (CatalogItem) -> Any?,
    private val items: List<@JvmSuppressWildcards CatalogItem>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
