/*
 * Holds a series record decoded by kotlinx.serialization, with snake_case JSON keys mapped to the
 * Kotlin properties through SerialName.
 */
package de.beltevia.media.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Decoding fails when id or title is missing, since only they lack defaults. A missing cast
 * becomes null, but missing genres, studios or seasons become empty lists and episode_count
 * becomes 0.
 */
@Serializable
data class Series(
    val id: String,
    val title: String,
    @SerialName("original_title") val originalTitle: String? = null,
    val description: String? = null,
    val year: Int? = null,
    @SerialName("poster_url") val posterUrl: String? = null,
    @SerialName("backdrop_url") val backdropUrl: String? = null,
    val cast: List<CastMember>? = null,
    val genres: List<String> = emptyList(),
    val studios: List<String> = emptyList(),
    val seasons: List<SeasonBrief> = emptyList(),
    @SerialName("episode_count") val episodeCount: Int = 0,
    @SerialName("next_episode") val nextEpisode: EpisodeBrief? = null,
    @SerialName("is_favorite") val isFavorite: Boolean = false,
)
