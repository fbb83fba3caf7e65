/*
 * Serializable changelog record; version_code and version_name must be present when decoding,
 * while date, platforms and changes fall back to empty defaults if absent.
 */
package de.beltevia.media.ui

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ChangelogEntry(
    @SerialName("version_code") val versionCode: Int,
    @SerialName("version_name") val versionName: String,
    val date: String = "",
    val platforms: List<String> = emptyList(),
    val changes: List<String> = emptyList(),
)
