package de.beltevia.media.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Eine eigene Liste samt ihren Titeln. */
@Serializable
data class UserListDetail(
    val id: String,
    val name: String,
    @SerialName("item_count") val itemCount: Int = 0,
    val items: List<ListVideo> = emptyList(),
)
