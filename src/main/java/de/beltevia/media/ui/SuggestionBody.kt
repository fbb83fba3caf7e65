/*
 * Serializable data class carrying one suggestion's area, title and description text.
 */
package de.beltevia.media.ui

import kotlinx.serialization.Serializable

@Serializable
internal data class SuggestionBody(
    val area: String,
    val title: String,
    val description: String,
)
