/*
 * Holds two serializable event settings, new and available; either one missing from the input
 * decodes as a disabled TelegramEvent.
 */
package de.beltevia.media.api

import kotlinx.serialization.Serializable

@Serializable
data class TelegramConfig(
    val new: TelegramEvent = TelegramEvent(),
    val available: TelegramEvent = TelegramEvent(),
)
