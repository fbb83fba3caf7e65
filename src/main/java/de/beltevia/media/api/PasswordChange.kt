/*
 * Serializable, all-required current password, code and new password; both passwords use
 * snake_case serial names.
 */
package de.beltevia.media.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class PasswordChange(
    @SerialName("current_password") val currentPassword: String,
    val code: String,
    @SerialName("new_password") val newPassword: String,
)
