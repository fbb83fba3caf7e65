/*
 * Holds one entry's episode counts, decoded with kotlinx.serialization; the JSON keys with_intro
 * and with_credits map to withIntro and withCredits.
 */
package de.beltevia.media.ui

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only id and title are required; any other missing key decodes to false, an empty string or zero.
 */
@Serializable
data class SegmentsOverview(
    val id: String,
    val title: String,
    val locked: Boolean = false,
    val library: String = "",
    val episodes: Int = 0,
    @SerialName("with_intro")   val withIntro: Int = 0,
    @SerialName("with_credits") val withCredits: Int = 0,
    val checked: Int = 0,
    val suspicious: Int = 0,
)
