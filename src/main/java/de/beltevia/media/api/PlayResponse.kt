/*
 * Holds a playback reply decoded with kotlinx.serialization, where snake_case JSON keys map to
 * camelCase properties through SerialName and absent keys fall back to the declared defaults, such
 * as an offset of 0.0 and empty track and quality lists.
 */
package de.beltevia.media.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only mode and streamUrl lack defaults, so decoding fails with a MissingFieldException when
 * either key is absent, while every other field may be omitted from the payload.
 */
@Serializable
data class PlayResponse(
    val mode: String,
    @SerialName("stream_url")
    val streamUrl: String,
    val offset: Double = 0.0,
    val duration: Double? = null,
    @SerialName("session_id")
    val sessionId: String? = null,
    @SerialName("audio_index")
    val audioIndex: Int = 0,
    @SerialName("audio_tracks")
    val audioTracks: List<AudioTrack> = emptyList(),
    val reason: String? = null,
    val quality: String = "max",
    @SerialName("quality_label")
    val qualityLabel: String = "",
    @SerialName("quality_auto")
    val qualityAuto: Boolean = true,
    val qualities: List<QualityOption> = emptyList(),
    val bitrate: Long? = null,
    @SerialName("subtitle_tracks")
    val subtitleTracks: List<SubtitleTrack> = emptyList(),
    val subtitle: String? = null,
    @SerialName("subtitle_burned")
    val subtitleBurned: Boolean = false,
)
