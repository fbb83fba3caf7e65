package de.beltevia.media.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Eine Datei eines Videos samt ihrer Spuren. */
@Serializable
data class VideoFile(
    val name: String,
    @SerialName("size_bytes") val sizeBytes: Long? = null,
    val container: String? = null,
    val streams: List<MediaStream> = emptyList(),
)
