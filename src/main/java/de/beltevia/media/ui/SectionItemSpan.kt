package de.beltevia.media.ui

class SectionItemSpan(
    private val span: (androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope, Any?) -> androidx.compose.foundation.lazy.grid.GridItemSpan,
    private val items: List<*>,
) : (
    androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope,
    Int,
) -> androidx.compose.foundation.lazy.grid.GridItemSpan {
    /**
     * Resolves the index to its item so span can size it from the item's data; index must be
     * within items.
     */
    override fun invoke(
        scope: androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope,
        index: Int,
    ): androidx.compose.foundation.lazy.grid.GridItemSpan = span(scope, items[index])
}
