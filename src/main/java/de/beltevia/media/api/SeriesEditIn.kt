package de.beltevia.media.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Body von PUT /api/admin/series/{id}/metadata. */
@Serializable
data class SeriesEditIn(
    val title: String,
    @SerialName("original_name") val originalName: String? = null,
    @SerialName("sort_title") val sortTitle: String? = null,
    val overview: String? = null,
    val year: Int? = null,
    @SerialName("poster_url") val posterUrl: String? = null,
    @SerialName("backdrop_url") val backdropUrl: String? = null,
    @SerialName("logo_url") val logoUrl: String? = null,
    @SerialName("genre_ids") val genreIds: List<Int> = emptyList(),
    val cast: List<CastMember>? = null,
    val locked: Boolean = false,
)
