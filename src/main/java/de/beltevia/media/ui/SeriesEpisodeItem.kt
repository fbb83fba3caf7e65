/*
 * Produces lazy-list content that renders one segment row per episode and wires its callbacks to
 * shared Compose state. Edits live in the rows map keyed by episode id. An episode with no entry
 * there shows a row built from its own data.
 */
package de.beltevia.media.ui

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import de.beltevia.media.AppState
import kotlinx.coroutines.CoroutineScope

internal fun SeriesEpisodeItem(
    items: List<SegEpisode>,
    rows: SnapshotStateMap<String, SegmentRow>,
    scope: CoroutineScope,
    app: AppState,
    seriesId: String,
    busy: MutableState<Boolean>,
    data: MutableState<SeriesSegments?>,
    error: MutableState<String?>,
    status: MutableState<String?>,
): LazyListScope.() -> Unit = {
    items(items) { e ->
        val row = rows[e.id] ?: e.toRow()
        // This is read during composition, so every row recomposes whenever the shared busy flag
        // flips.
        val isBusyGlobal = busy.value
        // Callbacks are remembered per episode, and also per scope, app and series where they use
        // them, so recomposition reuses the same lambdas. The passed-in state holders are not
        // keys.
        val onRowChange = remember(e) { rowChangeHandler(rows, e) }
        val onSave = remember(scope, app, seriesId, e) { saveEpisodeAction(e, rows, app, seriesId, data, error, status, scope, busy) }
        val onClear = remember(e) { clearRowAction(rows, e) }
        val onUpdate = remember(scope, app, seriesId, e) { episodeUpdateAction(e, app, seriesId, data, rows, error, scope, busy, status) }
        val onLock = remember(scope, app, seriesId, e) { SetEpisodeLockAction(e, app, seriesId, data, rows, error, scope, busy, status) }

        EpisodeSegmentsRow(
            seg = e,
            row = row,
            busy = isBusyGlobal,
            onChange = onRowChange,
            onSave = onSave,
            onClear = onClear,
            onRecompute = onUpdate,
            onLock = onLock,
        )
    }
}
