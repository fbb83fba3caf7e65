/*
 * Holds a favorite to create as serializable data with snake_case keys; a missing video or series
 * id decodes as null.
 */
package de.beltevia.media.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class FavoriteCreate(
    @SerialName("target_type") val targetType: String,
    @SerialName("video_id") val videoId: String? = null,
    @SerialName("series_id") val seriesId: String? = null,
)
