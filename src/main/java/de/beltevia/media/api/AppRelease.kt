/*
 * Serializable release record with snake_case version keys; the apk string is required, while
 * sha256 and notes may be absent and then decode as null.
 */
package de.beltevia.media.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class AppRelease(
    @SerialName("version_code") val versionCode: Int,
    @SerialName("version_name") val versionName: String,
    val apk: String,
    val sha256: String? = null,
    val notes: String? = null,
)
