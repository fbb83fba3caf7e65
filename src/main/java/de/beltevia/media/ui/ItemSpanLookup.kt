package de.beltevia.media.ui

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

/**
 * Maps an item index to the span of the item at that index.
 */
class ItemSpanLookup(
    private val span: Function2<LazyGridItemSpanScope, Any?, GridItemSpan>, private val items: List<Any?>
) : Function2<LazyGridItemSpanScope, Int, GridItemSpan> {
    /**
     * Hands the grid's span scope through so the span function can read line limits for the item
     * at index.
     */
    override fun invoke(
        scope: LazyGridItemSpanScope, index: Int
    ): GridItemSpan {
        return span.invoke(scope, items.get(index))
    }
}
