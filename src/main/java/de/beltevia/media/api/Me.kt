/*
 * Models a user's profile and preference fields as kotlinx.serialization data, mapping the
 * snake_case JSON keys onto camelCase properties.
 */
package de.beltevia.media.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only id and email are required when decoding; any other key that is absent takes its default, so
 * a missing random_skip_watched yields true.
 */
@Serializable
data class Me(
    val id: String,
    val email: String,
    @SerialName("display_name") val displayName: String? = null,
    @SerialName("is_admin") val isAdmin: Boolean = false,
    @SerialName("password_change_deadline") val passwordChangeDeadline: String? = null,
    @SerialName("random_skip_watched") val randomSkipWatched: Boolean = true,
    @SerialName("skip_intro_auto") val skipIntroAuto: Boolean = false,
    @SerialName("library_order") val libraryOrder: List<String>? = null,
    val theme: String? = null,
    @SerialName("has_switch_pin") val hasSwitchPin: Boolean = false,
)
