/*
 * Serializable pair of RecoRow lists, movie and series; a key missing from the input decodes to an
 * empty list.
 */
package de.beltevia.media.api

import kotlinx.serialization.Serializable

@Serializable
data class RecoRows(
    val movie: List<RecoRow> = emptyList(),
    val series: List<RecoRow> = emptyList(),
)
