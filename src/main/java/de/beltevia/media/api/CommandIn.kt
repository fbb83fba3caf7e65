package de.beltevia.media.api

import kotlinx.serialization.Serializable

/** Inbound command. */
@Serializable
data class CommandIn(
    val action: String,
    val message: String? = null,
)
