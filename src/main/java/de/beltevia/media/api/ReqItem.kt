package de.beltevia.media.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Ein anfragbarer Titel (TMDB), wie ihn die Anfragen-Raster zeigen. */
@Serializable
data class ReqItem(
    @SerialName("media_type") val mediaType: String,
    @SerialName("tmdb_id") val tmdbId: Int,
    val title: String,
    val year: Int? = null,
    @SerialName("poster_url") val posterUrl: String? = null,
    val rating: Double? = null,
    val available: Boolean = false,
    val request: ReqState? = null,
)
