package de.beltevia.media.api

import kotlinx.serialization.Serializable

/**
 * Snapshot of the user's current quota state, split into movie and series parts.
 */
@Serializable
data class Quota(
    val unlimited: Boolean = false,
    val days: Int = 7,
    val movie: QuotaPart = QuotaPart(),
    val series: QuotaPart = QuotaPart(),
)
