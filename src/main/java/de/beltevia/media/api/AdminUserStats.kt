/*
 * Carries one user's activity counts and an optional last-activity string, decoded from JSON.
 */
package de.beltevia.media.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Absent keys decode as zero or null; snake_case keys map through SerialName.
 */
@Serializable
data class AdminUserStats(
    val watched: Int = 0,
    @SerialName("in_progress") val inProgress: Int = 0,
    val favorites: Int = 0,
    val lists: Int = 0,
    val votes: Int = 0,
    val wishes: Int = 0,
    @SerialName("last_activity") val lastActivity: String? = null,
)
