/*
 * Carries an optional tvdb_id from JSON; absent keys leave it null.
 */
package de.beltevia.media.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class TvdbIdIn(
    @SerialName("tvdb_id") val tvdbId: Int? = null,
)
