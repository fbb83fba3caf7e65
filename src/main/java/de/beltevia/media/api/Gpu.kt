/*
 * Describes one GPU's name and optional readings as a serializable record, mapping the memory
 * fields to snake_case keys.
 */
package de.beltevia.media.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Defaults let absent keys decode; missing readings stay null rather than zero.
 */
@Serializable
data class Gpu(
    val name: String = "",
    val util: Int? = null,
    val encoder: Int? = null,
    val decoder: Int? = null,
    @SerialName("memory_used") val memoryUsed: Int? = null,
    @SerialName("memory_total") val memoryTotal: Int? = null,
    val temperature: Int? = null,
)
