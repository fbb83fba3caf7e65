/*
 * Holds one piece of text with its start and end values, compared by value.
 */
package de.beltevia.media.player

data class Cue(
    val start: Double,
    val end: Double,
    val text: String,
)
