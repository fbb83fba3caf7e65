package de.beltevia.media.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Ein Favorit: Film, Serie oder Folge. */
@Serializable
data class FavoriteVideo(
    @SerialName("video_id") val videoId: String,
    @SerialName("media_type") val mediaType: String = "movie",
    val title: String,
    val year: Int? = null,
    @SerialName("poster_url") val posterUrl: String? = null,
    @SerialName("series_title") val seriesTitle: String? = null,
    @SerialName("season_number") val seasonNumber: Int? = null,
    @SerialName("episode_number") val episodeNumber: Int? = null,
    @SerialName("season_count") val seasonCount: Int? = null,
    @SerialName("episode_count") val episodeCount: Int? = null,
    @SerialName("watched_episodes") val watchedEpisodes: Int? = null,
    val watched: Boolean = false,
)
