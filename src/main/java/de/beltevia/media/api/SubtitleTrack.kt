package de.beltevia.media.api

import kotlinx.serialization.Serializable

/** Untertitelspur eines Wiedergabeplans; `kind` ist "text" (WebVTT vom Server) oder "image". */
@Serializable
data class SubtitleTrack(
    val id: String,
    val language: String? = null,
    val title: String? = null,
    val format: String? = null,
    val kind: String = "text",
    val forced: Boolean = false,
    val url: String = "",
)
