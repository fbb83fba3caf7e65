package de.beltevia.media.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Playback heartbeat.
 *
 * Field names are snake_case on the wire — see the
 * `[SerialName]` annotations below.
 */
@Serializable
data class Heartbeat(
    @SerialName("play_id") val playId: String,
    @SerialName("video_id") val videoId: String,
    val position: Double,
    val duration: Double? = null,
    val state: String,
    val mode: String? = null,
    @SerialName("session_id") val sessionId: String? = null,
    val quality: String? = null,
    @SerialName("quality_label") val qualityLabel: String? = null,
    @SerialName("quality_auto") val qualityAuto: Boolean = false,
    val bitrate: Long? = null,
    @SerialName("audio_index") val audioIndex: Int? = null,
    val buffered: Double? = null,
    val width: Int? = null,
    val height: Int? = null,
    val fullscreen: Boolean = true,
    val reason: String? = null,
    val subtitle: String? = null,
    val ack: String? = null,
)
