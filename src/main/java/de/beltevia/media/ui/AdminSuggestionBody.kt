/*
 * Request body carrying a status, a reply text sent as admin_reply, and a notify flag.
 */
package de.beltevia.media.ui

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable internal data class AdminSuggestionBody(
    val status: String, @SerialName("admin_reply") val adminReply: String, val notify: Boolean,
)
