/*
 * Serializable mail with subject, text and optional user ids, which are written under the JSON key
 * user_ids.
 */
package de.beltevia.media.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal data class SystemMail(
    @SerialName("user_ids")
    val userIds: List<String>? = null,
    val subject: String,
    val text: String,
)
