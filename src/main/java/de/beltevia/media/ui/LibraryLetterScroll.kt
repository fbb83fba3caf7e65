/*
 * Scrolls the grid to the index firstIndex maps the pending letter to; for example, pending "B"
 * with "B" mapped to 12 scrolls to item 12.
 */
package de.beltevia.media.ui

import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.runtime.MutableState

internal suspend fun scrollToLetter(
    firstIndex: Map<String, Int>,
    pendingAz: MutableState<String?>,
    gridState: LazyGridState,
    sortAz: MutableState<Boolean>,
) {
    val letter = pendingAz.value ?: return
    // A letter missing from firstIndex skips scrolling but can still be cleared below.
    firstIndex[letter]?.let { gridState.scrollToItem(it) }
    // Der Buchstabe wird nur bei A–Z-Sortierung zurückgesetzt.
    if (sortAz.value) pendingAz.value = null
}
