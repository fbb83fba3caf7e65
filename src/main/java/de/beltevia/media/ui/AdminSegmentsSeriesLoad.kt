/*
 * Delegates to loadSeriesSegments with the same series id and state holders, always fixing its
 * final boolean argument to true.
 */
package de.beltevia.media.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap

import de.beltevia.media.AppState

internal suspend fun adminSegmentsSeriesLoad(app: AppState, seriesId: String, data: MutableState<SeriesSegments?>, rows: SnapshotStateMap<String, SegmentRow>, error: MutableState<String?>) = loadSeriesSegments(app, seriesId, data, rows, error, true)
