package de.beltevia.media.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Eine Serie in der Metadaten-Übersicht (GET /api/admin/series). */
@Serializable
data class SeriesAdmin(
    val id: String,
    val title: String,
    val year: Int? = null,
    @SerialName("poster_url") val posterUrl: String? = null,
    @SerialName("tvdb_id") val tvdbId: Int? = null,
    val locked: Boolean = false,
    @SerialName("episode_count") val episodeCount: Int = 0,
    @SerialName("season_count") val seasonCount: Int = 0,
)
