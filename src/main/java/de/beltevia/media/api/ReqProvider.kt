/*
 * Serializable provider record: id, name and optional logo URL.
 */
package de.beltevia.media.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A missing logo_url key decodes as null.
 */
@Serializable
data class ReqProvider(
    val id: Int,
    val name: String,
    @SerialName("logo_url") val logoUrl: String? = null
)
