/*
 * Serializable input carrying an event name and a template string.
 */
package de.beltevia.media.ui

import kotlinx.serialization.Serializable

@Serializable internal data class TelegramTestIn(val event: String, val template: String)
