package de.beltevia.media.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Aktuelle Wiedergaben + jüngste Historie. */
@Serializable
data class ActivityData(
    val server: ServerInfo = ServerInfo(),
    val sessions: List<PlaySession> = emptyList(),
    @SerialName("orphan_transcodes") val orphanTranscodes: List<TranscodeView> = emptyList(),
    val recent: List<PlaySession> = emptyList(),
)
