/*
 * Request body that names an optional series, season or library through snake_case JSON keys.
 */
package de.beltevia.media.ui

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every field has a default, so an empty JSON object decodes, with force set to true.
 */
@Serializable
data class DetectIn constructor(
  @SerialName("series_id")  val seriesId:  String? = null,
  @SerialName("season_id")  val seasonId:  String? = null,
  @SerialName("library_id") val libraryId: String? = null,
  val force:                Boolean = true,
)
