package de.beltevia.media

import kotlinx.serialization.Serializable

/** Zufallswiedergabe: aus welcher Bibliothek, ob nur Ungesehenes. */
@Serializable
data class RandomRun(val libraryId: String? = null, val unwatched: Boolean = false, val continuous: Boolean = true)
