package de.beltevia.media.api

import kotlinx.serialization.Serializable

/** Gesehen-Markierung eines Films oder einer Folge. */
@Serializable
data class WatchedIn(val watched: Boolean)
