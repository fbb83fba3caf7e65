/*
 * Admin settings decoded by kotlinx.serialization, where snake_case JSON keys map to these
 * properties and absent keys fall back to their defaults.
 */
package de.beltevia.media.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class AdminSettings(
    @SerialName("movie_metadata_priority") val movieMetadataPriority: List<String> = listOf("tmdb", "omdb"),
    @SerialName("scan_interval_minutes") val scanIntervalMinutes: Int? = null,
    val smtp: Smtp = Smtp(),
)
