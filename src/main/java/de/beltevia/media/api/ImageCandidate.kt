package de.beltevia.media.api

import kotlinx.serialization.Serializable

/** Ein Bildkandidat. */
@Serializable
data class ImageCandidate(
    val source: String = "",
    val url: String,
    val thumb: String? = null,
    val language: String? = null,
)
