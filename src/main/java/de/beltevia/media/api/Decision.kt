/*
 * Serializable value holding an action string and an optional note that defaults to null.
 */
package de.beltevia.media.api

import kotlinx.serialization.Serializable

@Serializable
data class Decision(
    val action: String,
    val note: String? = null,
)
