package de.beltevia.media.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Staffel in der Übersicht einer Serie. */
@Serializable
data class SeasonBrief(
    val id: String,
    val number: Int,
    val name: String? = null,
    val year: Int? = null,
    @SerialName("poster_url") val posterUrl: String? = null,
    @SerialName("episode_count") val episodeCount: Int = 0,
    @SerialName("watched_count") val watchedCount: Int = 0,
)
