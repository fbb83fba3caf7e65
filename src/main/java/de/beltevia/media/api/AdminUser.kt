/*
 * Models one user account in JSON, with @SerialName mapping snake_case keys to Kotlin properties;
 * every field except id and email has a default, so a payload that leaves a key out still decodes
 * and gets that default.
 */
package de.beltevia.media.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * isActive and randomSkipWatched default to true, and the other booleans to false. The nullable
 * strings and wish limits default to null when their keys are missing, while createdAt defaults to
 * an empty string instead.
 */
@Serializable
data class AdminUser(
    val id: String,
    val email: String,
    @SerialName("is_admin") val isAdmin: Boolean = false,
    @SerialName("is_active") val isActive: Boolean = true,
    @SerialName("created_at") val createdAt: String = "",
    @SerialName("library_ids") val libraryIds: List<String> = emptyList(),
    @SerialName("totp_configured") val totpConfigured: Boolean = false,
    @SerialName("password_change_deadline") val passwordChangeDeadline: String? = null,
    @SerialName("display_name") val displayName: String? = null,
    val theme: String? = null,
    @SerialName("skip_intro_auto") val skipIntroAuto: Boolean = false,
    @SerialName("random_skip_watched") val randomSkipWatched: Boolean = true,
    @SerialName("wish_movie_limit") val wishMovieLimit: Int? = null,
    @SerialName("wish_series_limit") val wishSeriesLimit: Int? = null,
    /** Whether the user has a switch PIN configured. */
    @SerialName("has_switch_pin") val hasSwitchPin: Boolean = false,
)
