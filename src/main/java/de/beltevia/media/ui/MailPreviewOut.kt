/*
 * Serializable subject and text pair; each field decodes as empty when absent.
 */
package de.beltevia.media.ui

import kotlinx.serialization.Serializable

@Serializable data class MailPreviewOut(val subject: String = "", val text: String = "")
