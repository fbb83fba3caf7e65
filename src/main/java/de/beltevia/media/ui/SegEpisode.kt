package de.beltevia.media.ui

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only id and title are required; every other snake_case key may be absent from the JSON and
 * decodes to null, or to false for locked.
 */
@Serializable
data class SegEpisode(
    val id: String,
    val title: String,
    @SerialName("episode_number") val episodeNumber: Int? = null,
    @SerialName("duration_seconds") val durationSeconds: Double? = null,
    @SerialName("intro_start") val introStart: Double? = null,
    @SerialName("intro_end") val introEnd: Double? = null,
    @SerialName("credits_start") val creditsStart: Double? = null,
    @SerialName("recap_start") val recapStart: Double? = null,
    @SerialName("recap_end") val recapEnd: Double? = null,
    @SerialName("preview_start") val previewStart: Double? = null,
    @SerialName("preview_end") val previewEnd: Double? = null,
    val source: String? = null,
    val locked: Boolean = false,
    @SerialName("checked_at") val checkedAt: String? = null,
    val suspicious: String? = null,
)
