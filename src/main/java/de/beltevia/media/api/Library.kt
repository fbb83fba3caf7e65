/*
 * Serializable library record; a missing media_type key decodes as movie.
 */
package de.beltevia.media.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class Library(
    val id: String,
    val name: String,
    @SerialName("media_type") val mediaType: String = "movie"
)
