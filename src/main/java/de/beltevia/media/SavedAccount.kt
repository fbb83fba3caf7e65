package de.beltevia.media

import kotlinx.serialization.Serializable

/**
 * What we keep per account on this device: identity and the refresh token.
 * No access token is stored here.
 */
@Serializable
data class SavedAccount(
    val id: String,
    val email: String,
    val displayName: String? = null,
    val theme: String? = null,
    val hasPin: Boolean = false,
    val refreshToken: String,
)
