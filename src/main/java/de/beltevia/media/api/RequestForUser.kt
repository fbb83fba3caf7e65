/*
 * Serializable user record; JSON key is_active fills isActive, which defaults to true when absent.
 */
package de.beltevia.media.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class RequestForUser(
    val id: String,
    val email: String,
    @SerialName("is_active") val isActive: Boolean = true,
)
