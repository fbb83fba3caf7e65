/*
 * Holds one library record for JSON through kotlinx.serialization, mapping the snake_case keys
 * onto Kotlin properties.
 */
package de.beltevia.media.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * When decoding, a missing path becomes null, a missing media_type becomes "movie" and missing
 * lists become empty.
 */
@Serializable
data class AdminLibrary(
    val id: String,
    val name: String,
    val path: String? = null,
    @SerialName("media_type") val mediaType: String = "movie",
    val genres: List<String> = emptyList(),
    // IDs, die erzwungen eingebunden/ausgeschlossen werden
    @SerialName("include_ids") val includeIds: List<String> = emptyList(),
    @SerialName("exclude_ids") val excludeIds: List<String> = emptyList(),
)
