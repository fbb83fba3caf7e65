/*
 * Holds one season as decoded by kotlinx.serialization, mapping snake_case JSON keys and
 * optionally nesting its request state.
 */
package de.beltevia.media.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Omitted keys decode to zero, false or null, so only number and name are required.
 */
@Serializable
data class ReqSeason(
    val number: Int,
    val name: String,
    @SerialName("episode_count") val episodeCount: Int = 0,
    @SerialName("air_date") val airDate: String? = null,
    val aired: Boolean = false,
    @SerialName("poster_url") val posterUrl: String? = null,
    val available: Boolean = false,
    val request: ReqState? = null,
)
