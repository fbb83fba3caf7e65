package de.beltevia.media.ui

/** What a context menu was opened on. */
data class MenuTarget(
    val kind: String, val id: String, val title: String,
    val seriesId: String? = null, val seriesTitle: String? = null,
    val seasonNumber: Int? = null,
    val isFavorite: Boolean? = null, val watched: Boolean? = null,
    val rateable: Boolean = false,
)
