/*
 * Holds preference settings decoded from JSON; each field defaults to null, so any key may be left
 * out.
 */
package de.beltevia.media.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class PreferencesIn(
    @SerialName("random_skip_watched") val randomSkipWatched: Boolean? = null,
    @SerialName("skip_intro_auto") val skipIntroAuto: Boolean? = null,
    @SerialName("library_order") val libraryOrder: List<String>? = null,
    val theme: String? = null,
)
