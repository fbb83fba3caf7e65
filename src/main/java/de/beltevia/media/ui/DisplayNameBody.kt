/*
 * Serializable body holding a nullable display name under the JSON key display_name.
 */
package de.beltevia.media.ui

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class DisplayNameBody constructor(
  @SerialName("display_name") val displayName: String?,
)
