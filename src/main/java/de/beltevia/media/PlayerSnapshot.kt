/*
 * Holds one immutable reading of player progress, dimensions and error; a default snapshot starts
 * out as buffering.
 */
package de.beltevia.media

data class PlayerSnapshot(
    val positionSec: Double = 0.0,
    val durationSec: Double = 0.0,
    val bufferedSec: Double = 0.0,
    val isPlaying: Boolean = false,
    val isBuffering: Boolean = true,
    val ended: Boolean = false,
    val error: String? = null,
    val videoWidth: Int = 0,
    val videoHeight: Int = 0,
)
