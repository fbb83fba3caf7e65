/*
 * Serializable preview of a folder and file names; absent fields default to null and empty.
 */
package de.beltevia.media.api

import kotlinx.serialization.Serializable

@Serializable
data class DeletePreview(
    val folder: String? = null,
    val files: List<String> = emptyList(),
)
