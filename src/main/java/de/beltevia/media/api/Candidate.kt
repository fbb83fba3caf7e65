package de.beltevia.media.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Ein Treffer beim Identifizieren (TMDB-Film bzw. TheTVDB-Serie). */
@Serializable
data class Candidate(
    val id: Int,
    val title: String,
    val year: Int? = null,
    val overview: String? = null,
    @SerialName("poster_url") val posterUrl: String? = null,
)
