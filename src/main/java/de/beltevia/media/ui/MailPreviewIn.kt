/*
 * Serializable input that carries a key, a template text and a layout together.
 */
package de.beltevia.media.ui

import kotlinx.serialization.Serializable

@Serializable data class MailPreviewIn(val key: String, val template: MailTplText, val layout: MailLayout)
