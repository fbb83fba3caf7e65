package de.beltevia.media.api

import kotlinx.serialization.Serializable

/** SMTP-Zugang für den Mailversand; das Passwort kommt maskiert zurück. */
@Serializable
data class Smtp(
    val host: String? = null,
    val port: Int? = null,
    val user: String? = null,
    val password: String? = null,
    val tls: Boolean = true,
)
