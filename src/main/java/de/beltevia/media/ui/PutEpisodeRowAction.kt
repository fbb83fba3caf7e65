/*
 * Converts the bound episode to a row and stores it under the episode id, replacing any existing
 * row.
 */
package de.beltevia.media.ui

import androidx.compose.runtime.snapshots.SnapshotStateMap

internal class PutEpisodeRowAction(
    private val rows: SnapshotStateMap<String, SegmentRow>,
    private val e: SegEpisode,
) : () -> Unit {
    override fun invoke()
{ rows[e.id] = e.toRow() }
}
