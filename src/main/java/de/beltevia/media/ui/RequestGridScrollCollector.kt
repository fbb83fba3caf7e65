/*
 * Collects Int values from a flow and calls pos.requestGridLoadNext with the grid state whenever a
 * value comes near the end of items.
 */
package de.beltevia.media.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import de.beltevia.media.AppState
import de.beltevia.media.api.ReqItem
import kotlinx.coroutines.flow.FlowCollector

internal class RequestGridScrollCollector(
    private val items: SnapshotStateList<ReqItem>,
    private val pos: GridPos,
    private val discoverKey: String,
    private val app: AppState,
    private val browseType: String,
    private val loading: MutableState<Boolean>,
    private val sort: MutableState<String>,
    private val genre: MutableState<Int>,
    private val error: MutableState<String?>,
) : FlowCollector<Int> {
    /**
     * With 40 items the threshold is 34, so values from 34 up trigger a load. With an empty list
     * the threshold is -6, so every value triggers one.
     */
    override suspend fun emit(value: Int) {
        // Nachladen, sobald weniger als 6 Einträge bis zum Ende übrig sind.
        if (value >= items.size - 6) {
            pos.requestGridLoadNext(
                discoverKey, app, browseType, items, loading,
                sort, genre, error,
            )
        }
    }
}
