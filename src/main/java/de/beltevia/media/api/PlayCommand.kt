/*
 * Serializable command whose fields all have defaults, so decoding tolerates missing keys.
 */
package de.beltevia.media.api

import kotlinx.serialization.Serializable

@Serializable
data class PlayCommand(
    val id: String = "",
    val action: String = "",
    val message: String? = null,
)
