/*
 * Serializable payload pairing a user id and refresh token with an optional pin, using snake_case
 * keys.
 */
package de.beltevia.media

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class SwitchCheckIn(
    @SerialName("user_id") val userId: String,
    val pin: String? = null,
    @SerialName("refresh_token") val refreshToken: String,
)
