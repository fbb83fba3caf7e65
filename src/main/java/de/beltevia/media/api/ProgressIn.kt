/*
 * Holds one video's playback position and completion flag, serialized with snake_case JSON keys.
 */
package de.beltevia.media.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ProgressIn(
    @SerialName("video_id") val videoId: String,
    @SerialName("position_seconds") val positionSeconds: Double,
    val completed: Boolean,
)
