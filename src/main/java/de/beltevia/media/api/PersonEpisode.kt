package de.beltevia.media.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** An episode a person appears in, with its series context and an optional role label. */
@Serializable
data class PersonEpisode(
    val id: String,
    @SerialName("series_id") val seriesId: String,
    @SerialName("series_title") val seriesTitle: String,
    @SerialName("season_number") val seasonNumber: Int,
    @SerialName("episode_number") val episodeNumber: Int,
    val title: String,
    @SerialName("still_url") val stillUrl: String? = null,
    val role: String? = null,
)
