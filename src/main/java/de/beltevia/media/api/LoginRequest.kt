/*
 * Carries login credentials as a serializable request body.
 */
package de.beltevia.media.api

import kotlinx.serialization.Serializable

/**
 * Only email and password must be supplied, because every other property has a default.
 */
@Serializable
data class LoginRequest(
    val email: String,
    val password: String,
    val code: String? = null,
    val client: String = "app",
    val method: String = "totp",
)
