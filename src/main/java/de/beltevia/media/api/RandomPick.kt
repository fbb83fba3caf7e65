package de.beltevia.media.api

import kotlinx.serialization.Serializable

/** Randomly picked entry, identified by [id] and shown with its [title]. */
@Serializable
data class RandomPick(val id: String, val title: String)
