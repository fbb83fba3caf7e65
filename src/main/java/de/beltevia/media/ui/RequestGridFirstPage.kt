/*
 * Starts the request grid's first page: load forwards all grid state to pos.requestGridLoadNext,
 * but only while pos.page is 0.
 */
package de.beltevia.media.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import de.beltevia.media.AppState
import de.beltevia.media.api.ReqItem

internal class RequestGridFirstPage(
    private val pos: GridPos,
    private val discoverKey: String,
    private val app: AppState,
    private val browseType: String,
    private val items: SnapshotStateList<ReqItem>,
    private val loading: MutableState<Boolean>,
    private val sort: MutableState<String>,
    private val genre: MutableState<Int>,
    private val error: MutableState<String?>,
) {
    suspend fun load() {
        // Any nonzero page makes load do nothing, so calling it again does not fetch another page.
        if (pos.page == 0) pos.requestGridLoadNext(
            discoverKey, app, browseType, items, loading, sort,
            genre, error,
        )
    }
}
