package de.beltevia.media.api

import kotlinx.serialization.Serializable

/** Eine Spur einer Datei; `type` ist "video", "audio" oder "subtitle". */
@Serializable
data class MediaStream(
    val type: String,
    val codec: String? = null,
    val language: String? = null,
    val title: String? = null,
    val channels: Int? = null,
    val width: Int? = null,
    val height: Int? = null,
)
