/*
 * Serializable pair of id and name, using the property names as keys.
 */
package de.beltevia.media.api

import kotlinx.serialization.Serializable

@Serializable
data class FavoriteName(val id: String, val name: String)
