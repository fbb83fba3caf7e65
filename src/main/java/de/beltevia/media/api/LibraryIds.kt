/*
 * Serializable wrapper holding a list of library ids under the library_ids key.
 */
package de.beltevia.media.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class LibraryIds(
    @SerialName("library_ids") val libraryIds: List<String>
)
