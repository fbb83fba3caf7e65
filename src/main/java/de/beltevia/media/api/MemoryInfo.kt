/*
 * Serializable pair of optional memory figures, each null when absent.
 */
package de.beltevia.media.api

import kotlinx.serialization.Serializable

@Serializable
data class MemoryInfo(
    val total: Long? = null,
    val available: Long? = null,
)
