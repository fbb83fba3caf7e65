/*
 * Serializable id-label pair whose JSON keys equal the property names.
 */
package de.beltevia.media.api

import kotlinx.serialization.Serializable

@Serializable
data class QualityOption(
    val id: String,
    val label: String,
)
