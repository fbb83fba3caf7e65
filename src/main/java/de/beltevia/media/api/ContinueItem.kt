package de.beltevia.media.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Ein angefangener Titel unter „Weiterschauen“ (Film oder Folge) mit der letzten Position. */
@Serializable
data class ContinueItem(
    val id: String,
    val title: String,
    @SerialName("media_type") val mediaType: String = "movie",
    @SerialName("poster_url") val posterUrl: String? = null,
    @SerialName("still_url") val stillUrl: String? = null,
    @SerialName("series_id") val seriesId: String? = null,
    @SerialName("series_title") val seriesTitle: String? = null,
    @SerialName("season_number") val seasonNumber: Int? = null,
    @SerialName("episode_number") val episodeNumber: Int? = null,
    @SerialName("duration_seconds") val durationSeconds: Double? = null,
    @SerialName("position_seconds") val positionSeconds: Double = 0.0,
)
