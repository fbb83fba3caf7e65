package de.beltevia.media.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Die bearbeitbaren Metadaten einer Serie (GET /api/admin/series/{id}). */
@Serializable
data class SeriesEdit(
    val id: String,
    val title: String,
    @SerialName("original_name") val originalName: String? = null,
    @SerialName("sort_title") val sortTitle: String? = null,
    val overview: String? = null,
    val year: Int? = null,
    @SerialName("poster_url") val posterUrl: String? = null,
    @SerialName("backdrop_url") val backdropUrl: String? = null,
    @SerialName("logo_url") val logoUrl: String? = null,
    val genres: List<String> = emptyList(),
    val cast: List<CastMember>? = null,
    val locked: Boolean = false,
    @SerialName("tvdb_id") val tvdbId: Int? = null,
    val seasons: List<SeasonEdit> = emptyList(),
)
