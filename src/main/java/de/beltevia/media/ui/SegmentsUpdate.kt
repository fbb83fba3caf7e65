/*
 * Serializable payload of optional intro and credits times under snake_case JSON keys, plus a
 * locked flag defaulting to true.
 */
package de.beltevia.media.ui

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class SegmentsUpdate(
    @SerialName("intro_start") val introStart: Double?,
    @SerialName("intro_end") val introEnd: Double?,
    @SerialName("credits_start") val creditsStart: Double?,
    val locked: Boolean = true,
)
