package de.beltevia.media.api

import kotlinx.serialization.Serializable

/**
 * Status of the outbound mail configuration — no credentials, just
 * "is mail set up and which server?".
 */
@Serializable
data class MailStatus(
    val configured: Boolean = false,
    val host: String = "",
    val port: Int = 0,
    val sender: String = "",
)
