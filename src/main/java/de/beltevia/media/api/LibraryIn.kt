/*
 * Serializable library payload: the JSON key media_type maps to mediaType, a missing path becomes
 * null and missing genres an empty list.
 */
package de.beltevia.media.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class LibraryIn(
    val name: String,
    val path: String? = null,
    @SerialName("media_type") val mediaType: String,
    val genres: List<String> = emptyList(),
)
