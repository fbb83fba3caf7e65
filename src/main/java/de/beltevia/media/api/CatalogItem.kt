package de.beltevia.media.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Ein Eintrag des Katalogs (Film oder Serie), wie ihn Raster, Zeilen und Suche zeigen. */
@Serializable
data class CatalogItem(
    val id: String,
    @SerialName("media_type") val kind: String = "movie",
    val title: String,
    @SerialName("sort_title") val sortTitle: String = title,
    val year: Int? = null,
    @SerialName("library_id") val libraryId: String? = null,
    @SerialName("poster_url") val posterUrl: String? = null,
    @SerialName("backdrop_url") val backdropUrl: String? = null,
    @SerialName("added_at") val addedAt: String = "",
    @SerialName("duration_seconds") val durationSeconds: Double? = null,
    val genres: List<String> = emptyList(),
    val watched: Boolean = false,
    @SerialName("season_count") val seasonCount: Int? = null,
    @SerialName("episode_count") val episodeCount: Int? = null,
    @SerialName("watched_episodes") val watchedEpisodes: Int? = null,
    val reason: String? = null,
    @SerialName("is_favorite") val isFavorite: Boolean? = null,
) {
    /** Sortierschlüssel: der Sortiertitel klein und ohne Akzente, so dass „Über“ bei U steht. */
    fun sortKey(): String =
        java.text.Normalizer.normalize(sortTitle.trim(), java.text.Normalizer.Form.NFD).replace(Regex("\\p{M}+"), "").lowercase()
}
