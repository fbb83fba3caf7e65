package de.beltevia.media.api

import kotlinx.serialization.Serializable

/** Gesehen-Markierung einer ganzen Serie oder, mit [season], einer ihrer Staffeln. */
@Serializable
data class SeriesWatchedIn(val watched: Boolean, val season: Int? = null)
