/*
 * Holds one suggestion as a kotlinx.serialization model whose snake_case JSON keys map to
 * camelCase properties through SerialName.
 */
package de.beltevia.media.ui

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Properties with defaults may be missing from the input and then take null, false or 0; any
 * property without a default is required, so decoding fails when it is absent.
 */
@Serializable
data class Suggestion(
    val id: String,
    val area: String,
    @SerialName("area_label") val areaLabel: String,
    val title: String,
    val description: String,
    val status: String,
    @SerialName("status_label") val statusLabel: String,
    @SerialName("admin_reply") val adminReply: String? = null,
    val author: String,
    @SerialName("author_email") val authorEmail: String? = null,
    val mine: Boolean = false,
    val votes: Int = 0,
    val voted: Boolean = false,
    @SerialName("image_url") val imageUrl: String? = null,
    val editable: Boolean = false,
    @SerialName("created_at") val createdAt: String,
)
