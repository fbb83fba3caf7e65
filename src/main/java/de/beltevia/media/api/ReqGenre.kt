/*
 * Serializable pair of an integer id and a name, both required when decoding since neither has a
 * default.
 */
package de.beltevia.media.api

import kotlinx.serialization.Serializable

@Serializable
data class ReqGenre(val id: Int, val name: String)
