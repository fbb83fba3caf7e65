/*
 * Serializable payload pairing a favourite's name with its target type.
 */
package de.beltevia.media.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * targetType uses the JSON key target_type.
 */
@Serializable
data class FavoriteNameIn(
    @SerialName("target_type") val targetType: String,
    val name: String,
)
