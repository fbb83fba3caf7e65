/*
 * Serializable immutable value pairing a string id with a label.
 */
package de.beltevia.media.ui

import kotlinx.serialization.Serializable

/**
 * Neither property has a default, so decoding requires both keys.
 */
@Serializable
data class SuggestionOption(
    val id: String,
    val label: String,
)
