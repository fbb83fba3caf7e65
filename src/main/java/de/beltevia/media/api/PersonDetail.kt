/*
 * Holds one person's details, decoded from JSON by kotlinx.serialization, with their catalog
 * items, roles, episodes and requestable entries.
 */
package de.beltevia.media.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only tmdb_id and name are required in the JSON; any other missing field decodes to null or an
 * empty collection.
 */
@Serializable
data class PersonDetail(
    @SerialName("tmdb_id") val tmdbId: Int,
    val name: String,
    @SerialName("photo_url") val photoUrl: String? = null,
    val department: String? = null,
    val birthday: String? = null,
    val deathday: String? = null,
    val age: Int? = null,
    val biography: String? = null,
    val items: List<CatalogItem> = emptyList(),
    val roles: Map<String, String> = emptyMap(),
    val episodes: List<PersonEpisode> = emptyList(),
    val requestable: List<ReqItem> = emptyList(),
)
