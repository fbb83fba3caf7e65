/*
 * Stores the row passed in under the bound episode's id, replacing any row already held there.
 */
package de.beltevia.media.ui

import androidx.compose.runtime.snapshots.SnapshotStateMap

internal class PutRowAction(
    private val rows: SnapshotStateMap<String, SegmentRow>,
    private val e: SegEpisode,
) : (SegmentRow) -> Unit {
    override fun invoke(b: SegmentRow)
{ rows[e.id] = b }
}
