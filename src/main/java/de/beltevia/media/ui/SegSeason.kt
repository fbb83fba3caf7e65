/*
 * Serializable season record holding a number, an optional name, a lock flag and its episodes.
 */
package de.beltevia.media.ui

import kotlinx.serialization.Serializable

/**
 * Defaults let decoded input omit name, locked and episodes.
 */
@Serializable data class SegSeason(
    val id: String,
    val number: Int,
    val name: String? = null,
    val locked: Boolean = false,
    val episodes: List<SegEpisode> = emptyList(),
)
