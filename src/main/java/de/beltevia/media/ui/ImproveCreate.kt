/*
 * Serializable list of improvement entries, optionally tied to a video or series id, with an
 * optional note.
 */
package de.beltevia.media.ui

import kotlinx.serialization.Serializable

/**
 * Only improvements has no default, so decoding requires that key.
 */
@Serializable
internal data class ImproveCreate(
    val video_id: String? = null,
    val series_id: String? = null,
    val improvements: List<String>,
    val note: String? = null,
)
