/*
 * Provides a no-argument callback that saves one episode by wrapping it in a single-element list
 * and passing it to saveEpisodes with the shared row map, app state, series id and UI state
 * holders.
 */
package de.beltevia.media.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap

import de.beltevia.media.AppState

import kotlinx.coroutines.CoroutineScope

internal class SaveEpisodeAction(
    private val e: SegEpisode,
    private val rows: SnapshotStateMap<String, SegmentRow>,
    private val app: AppState,
    private val seriesId: String,
    private val data: MutableState<SeriesSegments?>,
    private val error: MutableState<String?>,
    private val status: MutableState<String?>,
    private val scope: CoroutineScope,
    private val busy: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke()
{ saveEpisodes(rows, app, seriesId, data, error, status, scope, busy, listOf(e)) }
}
