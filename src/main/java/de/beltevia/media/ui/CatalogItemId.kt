/*
 * Function object that returns a catalog item's id as a nullable Any.
 */
package de.beltevia.media.ui

import de.beltevia.media.api.CatalogItem

internal object CatalogItemId : (CatalogItem) -> Any? {
    override fun invoke(c: CatalogItem): Any? = c.id
}
