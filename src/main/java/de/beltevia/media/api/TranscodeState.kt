/*
 * Serializable transcode status; absent fields decode to a null ready_until and false throttled
 * and finished flags.
 */
package de.beltevia.media.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class TranscodeState(
    @SerialName("ready_until") val readyUntil: Double? = null,
    val throttled: Boolean = false,
    val finished: Boolean = false,
)
