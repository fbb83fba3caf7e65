/*
 * Serializable wrapper holding one required name string, with no default.
 */
package de.beltevia.media.api

import kotlinx.serialization.Serializable

@Serializable
data class NameIn(val name: String)
