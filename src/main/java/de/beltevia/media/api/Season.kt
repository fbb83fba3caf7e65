/*
 * Describes a season record for kotlinx.serialization, mapping snake_case keys such as poster_url
 * to properties and nesting brief series and episode data.
 */
package de.beltevia.media.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only id, number and series must appear in decoded input; every other field falls back to its
 * default when absent.
 */
@Serializable
data class Season(
    val id: String,
    val number: Int,
    val name: String? = null,
    val description: String? = null,
    @SerialName("poster_url") val posterUrl: String? = null,
    val year: Int? = null,
    val series: SeriesBrief,
    val episodes: List<EpisodeBrief> = emptyList(),
    @SerialName("prev_season") val prevSeason: Int? = null,
    @SerialName("next_season") val nextSeason: Int? = null,
)
