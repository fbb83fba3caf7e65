package de.beltevia.media.api

import kotlinx.serialization.Serializable

/** Ein einzelner Admin-Befehl. */
@Serializable
data class AdminCommand(
    val id: String,
    val action: String,
    val message: String? = null,
)
