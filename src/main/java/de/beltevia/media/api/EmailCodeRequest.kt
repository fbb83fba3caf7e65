/*
 * Serializable payload pairing an email address with a password, both as plain strings.
 */
package de.beltevia.media.api

import kotlinx.serialization.Serializable

@Serializable
data class EmailCodeRequest(val email: String, val password: String)
