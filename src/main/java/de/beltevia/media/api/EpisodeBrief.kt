/*
 * Carries one episode's summary decoded from snake_case JSON; numbering, artwork, duration and
 * airing may be absent, and playback defaults to unwatched at zero seconds.
 */
package de.beltevia.media.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Decoding fails when id or title is missing, since neither has a default.
 */
@Serializable
data class EpisodeBrief(
    val id: String,
    @SerialName("season_number") val seasonNumber: Int? = null,
    @SerialName("episode_number") val episodeNumber: Int? = null,
    val title: String,
    val description: String? = null,
    @SerialName("still_url") val stillUrl: String? = null,
    @SerialName("duration_seconds") val durationSeconds: Double? = null,
    val aired: String? = null,
    val watched: Boolean = false,
    @SerialName("position_seconds") val positionSeconds: Double = 0.0,
)
