/*
 * Serializable header, footer, accent and logo strings; fields missing from input decode to their
 * defaults.
 */
package de.beltevia.media.ui

import kotlinx.serialization.Serializable

@Serializable
data class MailLayout(val header: String = "", val footer: String = "", val accent: String = "", val logo: String = "an")
