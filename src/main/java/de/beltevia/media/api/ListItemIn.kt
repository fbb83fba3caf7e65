/*
 * Serializable payload holding a single video ID, read from the JSON key video_id.
 */
package de.beltevia.media.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ListItemIn(
    @SerialName("video_id") val videoId: String,
)
