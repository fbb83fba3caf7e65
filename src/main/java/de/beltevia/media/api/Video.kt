/*
 * Models one video as JSON exchanged through kotlinx.serialization, with @SerialName mapping
 * snake_case keys to Kotlin property names. Series and episode fields, neighbouring episode ids
 * and the playback segment markers are all nullable, so a movie record can leave them out.
 */
package de.beltevia.media.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only id and title have no default, so decoding fails when either key is missing. Every other key
 * may be absent and then takes null, an empty list, false, or "movie" for media_type. For example,
 * {"id":"a","title":"b"} decodes to a movie with cast null, genres empty and isFavorite false.
 */
@Serializable
data class Video(
    val id: String,
    val title: String,
    @SerialName("original_title") val originalTitle: String? = null,
    val description: String? = null,
    @SerialName("duration_seconds") val durationSeconds: Double? = null,
    @SerialName("media_type") val mediaType: String = "movie",
    @SerialName("series_title") val seriesTitle: String? = null,
    @SerialName("season_number") val seasonNumber: Int? = null,
    @SerialName("episode_number") val episodeNumber: Int? = null,
    val year: Int? = null,
    @SerialName("poster_url") val posterUrl: String? = null,
    @SerialName("backdrop_url") val backdropUrl: String? = null,
    @SerialName("still_url") val stillUrl: String? = null,
    val cast: List<CastMember>? = null,
    val genres: List<String> = emptyList(),
    val studios: List<String> = emptyList(),
    @SerialName("is_favorite") val isFavorite: Boolean = false,
    val watched: Boolean = false,
    @SerialName("series_id") val seriesId: String? = null,
    @SerialName("next_episode_id") val nextEpisodeId: String? = null,
    @SerialName("prev_episode_id") val prevEpisodeId: String? = null,
    @SerialName("resolution_label") val resolutionLabel: String? = null,
    @SerialName("audio_label") val audioLabel: String? = null,
    val aired: String? = null,
    @SerialName("intro_start") val introStart: Double? = null,
    @SerialName("intro_end") val introEnd: Double? = null,
    @SerialName("credits_start") val creditsStart: Double? = null,
    @SerialName("recap_start") val recapStart: Double? = null,
    @SerialName("recap_end") val recapEnd: Double? = null,
    @SerialName("preview_start") val previewStart: Double? = null,
    @SerialName("preview_end") val previewEnd: Double? = null,
)
