package de.beltevia.media.api

import kotlinx.serialization.Serializable

/** Ein Genre (GET /api/admin/genres); count = Titel mit diesem Genre. */
@Serializable
data class Genre(
    val id: Int,
    val name: String,
    val count: Int = 0,
)
