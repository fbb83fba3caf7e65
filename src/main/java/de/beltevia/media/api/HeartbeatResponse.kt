package de.beltevia.media.api

import kotlinx.serialization.Serializable

/**
 * Antwort auf einen Heartbeat:
 *  - optional ein Admin-Kommando,
 *  - optional den aktuellen Zustand einer Transkodierung.
 */
@Serializable
data class HeartbeatResponse(
    val command: AdminCommand? = null,
    val transcode: TranscodeState? = null,
)
