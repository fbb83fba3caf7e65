/*
 * Gives a grid span for an index by calling span on the item at that index, with the scope as
 * receiver.
 */
package de.beltevia.media.ui

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope
import de.beltevia.media.api.CatalogItem

class PeopleScreenSpan(
    private val span: LazyGridItemSpanScope.(CatalogItem) -> GridItemSpan,
    private val items: List<@JvmSuppressWildcards CatalogItem>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    /**
     * An index outside items throws instead of falling back to a default span.
     */
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan =
        span(scope, items[index])
}
