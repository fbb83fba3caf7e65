/*
 * Serializable pairing of an image URL with its type, stored under image_type.
 */
package de.beltevia.media.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ImageSelect(
    @SerialName("image_type") val imageType: String,
    val url: String
)
