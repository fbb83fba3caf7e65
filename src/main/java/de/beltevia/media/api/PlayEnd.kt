/*
 * Serializable message carrying one required string id under JSON key "play_id".
 */
package de.beltevia.media.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class PlayEnd(
    @SerialName("play_id") val playId: String,
)
