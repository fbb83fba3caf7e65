/*
 * Serializable payload holding just one email address string and no other fields.
 */
package de.beltevia.media.api

import kotlinx.serialization.Serializable

@Serializable
data class EmailIn(val email: String)
