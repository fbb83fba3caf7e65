/*
 * Serializable library request holding an id and a partial flag.
 */
package de.beltevia.media.api

import kotlinx.serialization.Serializable

/**
 * A missing partial field decodes as false because of its default.
 */
@Serializable
data class ReqLibrary(
    val id: String,
    val partial: Boolean = false
)
