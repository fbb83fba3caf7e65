/*
 * Holds serializable settings for one event: an on/off flag, off by default, and its template
 * text.
 */
package de.beltevia.media.api

import kotlinx.serialization.Serializable

@Serializable
data class TelegramEvent(
    val enabled: Boolean = false,
    val template: String = "",
)
