package de.beltevia.media.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Eine Anfrage (Wunsch) eines Nutzers; `improvements` macht sie zum Verbesserungswunsch. */
@Serializable
data class Wish(
    val id: String,
    @SerialName("media_type") val mediaType: String,
    @SerialName("tmdb_id") val tmdbId: Int,
    val title: String,
    val year: Int? = null,
    @SerialName("poster_url") val posterUrl: String? = null,
    val status: String = "pending",
    val seasons: List<Int>? = null,
    @SerialName("future_seasons") val futureSeasons: Boolean = false,
    val improvements: List<String>? = null,
    val note: String? = null,
    @SerialName("user_id") val userId: String? = null,
    @SerialName("user_name") val userName: String? = null,
    @SerialName("auto_created") val autoCreated: Boolean = false,
    @SerialName("created_at") val createdAt: String = "",
)

/** Schaltet das Abo künftiger Staffeln einer Anfrage an oder aus. */
@Serializable
data class WishPatch(@SerialName("future_seasons") val futureSeasons: Boolean)
