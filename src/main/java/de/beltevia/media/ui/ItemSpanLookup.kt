package de.beltevia.media.ui

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

/**
 * Maps an item index to the span of the item at that index.
 */
class ItemSpanLookup(
    private val span: (LazyGridItemSpanScope, Any?) -> GridItemSpan, private val items: List<Any?>
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    /**
     * Hands the grid's span scope through so the span function can read line limits for the item
     * at index.
     */
    override fun invoke(
        scope: LazyGridItemSpanScope, index: Int
    ): GridItemSpan {
        return span(scope, items[index])
    }
}
