/*
 * Serializable input holding nullable movie and series limits, each independently optional.
 */
package de.beltevia.media.api

import kotlinx.serialization.Serializable

@Serializable
data class UserLimitsIn(
    val movie: Int?,
    val series: Int?
)
