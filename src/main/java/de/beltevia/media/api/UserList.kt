/*
 * Serializable list summary with id and name, read from JSON where item_count defaults to zero
 * when absent.
 */
package de.beltevia.media.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class UserList(
    val id: String,
    val name: String,
    @SerialName("item_count") val itemCount: Int = 0,
)
