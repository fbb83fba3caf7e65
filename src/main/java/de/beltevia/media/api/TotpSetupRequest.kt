/*
 * Serializable body holding a setup token, credentials and code; the token's JSON key is
 * setup_token.
 */
package de.beltevia.media.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class TotpSetupRequest(
    @SerialName("setup_token") val setupToken: String,
    val email: String,
    val password: String,
    val code: String,
)
