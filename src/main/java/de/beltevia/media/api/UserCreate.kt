/*
 * Email and password are required in JSON; omitted first_name becomes null and is_admin false.
 */
package de.beltevia.media.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class UserCreate(
    val email: String,
    @SerialName("first_name") val firstName: String? = null,
    val password: String,
    @SerialName("is_admin") val isAdmin: Boolean = false,
)
