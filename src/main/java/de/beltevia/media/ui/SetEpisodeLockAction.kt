/*
 * Provides a boolean callback that applies the given lock flag to one episode's segments by
 * delegating to lockSegments with the shared series, row and UI state.
 */
package de.beltevia.media.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap

import de.beltevia.media.AppState

import kotlinx.coroutines.CoroutineScope

internal class SetEpisodeLockAction(
    private val e: SegEpisode,
    private val app: AppState,
    private val seriesId: String,
    private val data: MutableState<SeriesSegments?>,
    private val rows: SnapshotStateMap<String, SegmentRow>,
    private val error: MutableState<String?>,
    private val scope: CoroutineScope,
    private val busy: MutableState<Boolean>,
    private val status: MutableState<String?>,
) : (Boolean) -> Unit {
    /**
     * Builds the admin lock path from the episode id and forwards the received flag unchanged as
     * the last argument.
     */
    override fun invoke(v: Boolean)
{ lockSegments(app, seriesId,
                        data, rows, error, scope, busy, status,
                        "/api/admin/videos/${e.id}/segments-lock", v) }
}
