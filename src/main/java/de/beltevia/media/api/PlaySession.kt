package de.beltevia.media.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Eine laufende oder beendete Wiedergabe in der Aktivitätsübersicht (Stand des letzten Heartbeats). */
@Serializable
data class PlaySession(
    @SerialName("play_id") val playId: String,
    val email: String = "",
    @SerialName("user_name") val userName: String? = null,
    val title: String = "",
    val state: String? = null,
    val mode: String? = null,
    val position: Double? = null,
    val duration: Double? = null,
    @SerialName("quality_label") val qualityLabel: String? = null,
    val bitrate: Long? = null,
    val client: String? = null,
    @SerialName("started_at") val startedAt: String? = null,
    val transcode: TranscodeView? = null,
)
