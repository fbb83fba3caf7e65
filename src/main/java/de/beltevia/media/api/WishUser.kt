package de.beltevia.media.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Benutzer-Daten inkl. Quota.
 */
@Serializable
data class WishUser(
    val id: String,
    val email: String,
    @SerialName("is_admin") val isAdmin: Boolean = false,
    @SerialName("movie_limit") val movieLimit: Int? = null,
    @SerialName("series_limit") val seriesLimit: Int? = null,
    val quota: Quota = Quota(),
    val total: Int = 0,
)
