package de.beltevia.media.ui

import androidx.compose.runtime.snapshots.SnapshotStateMap

/**
 * Stores the given row under this episode's id, replacing any earlier row.
 */
internal class PutRowAction(
    private val rows: SnapshotStateMap<String, Row3>,
    private val e: SegEpisode,
) : (Row3) -> Unit {
    override fun invoke(b: Row3)
{ rows[e.id] = b }
}
