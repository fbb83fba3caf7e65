/*
 * Serializable sent count plus failed entries kept as raw JSON elements; both default when absent.
 */
package de.beltevia.media.api

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

@Serializable
internal data class SystemMailResult(
    val sent: Int = 0,
    val failed: List<JsonElement> = emptyList(),
)
