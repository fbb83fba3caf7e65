package de.beltevia.media.ui

/**
 * One row of the four marker columns.
 * Empty string = marker not set.
 */
internal data class SegmentRow(
    val introStart: String,
    val introEnd: String,
    val creditsStart: String,
    val recapStart: String = "",
    val recapEnd: String = "",
    val previewStart: String = "",
    val previewEnd: String = "",
)
