/*
 * Serializable holder for an optional name, encoded under the key display_name.
 */
package de.beltevia.media.ui

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class DisplayNameOut(
    @SerialName("display_name") val displayName: String? = null,
)
