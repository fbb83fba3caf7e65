/*
 * Serializable app description whose api_version JSON key maps to apiVersion; a missing features
 * list decodes as empty.
 */
package de.beltevia.media.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class AppInfo(
    val name: String,
    @SerialName("api_version") val apiVersion: Int,
    val features: List<String> = emptyList(),
)
