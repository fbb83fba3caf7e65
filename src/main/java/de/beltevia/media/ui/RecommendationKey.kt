/*
 * Keys each catalog item by combining its row's key with the item id through plus.
 */
package de.beltevia.media.ui

import de.beltevia.media.api.CatalogItem
import de.beltevia.media.api.RecoRow

internal class RecommendationKey(private val row: RecoRow) : (CatalogItem) -> Any {
    override fun invoke(item: CatalogItem): Any = row.key + item.id
}
