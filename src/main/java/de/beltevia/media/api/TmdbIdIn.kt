/*
 * Serializable input carrying one tmdb id.
 */
package de.beltevia.media.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The JSON key is tmdb_id; it has no default, so it is required.
 */
@Serializable
data class TmdbIdIn(@SerialName("tmdb_id") val tmdbId: Int)
