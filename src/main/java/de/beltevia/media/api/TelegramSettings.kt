/*
 * Serializable settings bundle pairing a TelegramConfig with string maps and a configured flag.
 */
package de.beltevia.media.api

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so absent keys decode to defaults, with configured false.
 */
@Serializable
data class TelegramSettings(
    val config: TelegramConfig = TelegramConfig(),
    val defaults: Map<String, String> = emptyMap(),
    val placeholders: Map<String, String> = emptyMap(),
    val configured: Boolean = false,
)
