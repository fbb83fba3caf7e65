/*
 * Serializable record of one quota part: used count, nullable limit, and the JSON field
 * next_free_at as a string.
 */
package de.beltevia.media.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class QuotaPart(
    val used: Int = 0,
    val limit: Int? = null,
    @SerialName("next_free_at") val nextFreeAt: String? = null,
)
