package de.beltevia.media.api

import kotlinx.serialization.Serializable

/** Aggregated favourites snapshot (videos, people and studios). */
@Serializable
data class Favorites(
    val videos: List<FavoriteVideo> = emptyList(),
    val people: List<FavoriteName> = emptyList(),
    val studios: List<FavoriteName> = emptyList(),
)
