/*
 * Serializable record of a series' seasons; missing locked or seasons fields decode as false and
 * empty.
 */
package de.beltevia.media.ui

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class SeriesSegments(
    @SerialName("series_id")
    val seriesId: String,
    val locked: Boolean = false,
    val seasons: List<SegSeason> = emptyList(),
)
