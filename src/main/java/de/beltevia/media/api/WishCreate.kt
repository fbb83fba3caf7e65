/*
 * Serializable payload that sends a media type and tmdb_id, plus optional season, note and
 * for_user_id fields, under snake_case JSON keys.
 */
package de.beltevia.media.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only mediaType and tmdbId are required, because every other field defaults to null or false.
 */
@Serializable
data class WishCreate(
    @SerialName("media_type") val mediaType: String,
    @SerialName("tmdb_id") val tmdbId: Int,
    val seasons: List<Int>? = null,
    @SerialName("future_seasons") val futureSeasons: Boolean = false,
    val note: String? = null,
    @SerialName("for_user_id") val forUserId: String? = null,
)
