/*
 * Records playback state for one video; only video_id is required, with position defaulting to 0.0
 * and completed to false.
 */
package de.beltevia.media.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class Progress(
    @SerialName("video_id") val videoId: String,
    @SerialName("position_seconds") val positionSeconds: Double = 0.0,
    val completed: Boolean = false,
)
