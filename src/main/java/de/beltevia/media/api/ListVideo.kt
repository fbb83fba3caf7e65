/*
 * Holds one video list entry that kotlinx.serialization reads and writes as JSON.
 */
package de.beltevia.media.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * When poster_url or year is missing, the property becomes null, and a missing media_type becomes
 * movie.
 */
@Serializable
data class ListVideo(
    val id: String,
    val title: String,
    @SerialName("poster_url") val posterUrl: String? = null,
    @SerialName("media_type") val mediaType: String = "movie",
    val year: Int? = null,
)
