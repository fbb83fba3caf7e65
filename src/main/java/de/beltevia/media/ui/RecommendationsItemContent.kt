package de.beltevia.media.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import de.beltevia.media.AppState
import de.beltevia.media.api.CatalogItem
import de.beltevia.media.api.RecoRow

/**
 * Renders one recommendation row per lazy-list index. Each element of items must be a RecoRow, or
 * the cast throws.
 */
class RecommendationsItemContent(private val items: List<Any?>, private val app: AppState) {

    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val row = items[index] as RecoRow
        val title = row.title
        val rowItems = row.items
        // The key is cached and only rebuilt when the row changes; row.key + id keeps one item in
        // several rows apart.
        val key = remember(row) { RecommendationKey(row) }
        val card = remember(app) { RecommendationCard(app) }
        SectionRow(title, rowItems, key, null) { c: CatalogItem ->
            card(c)
        }
    }
}
