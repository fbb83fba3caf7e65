package de.beltevia.media.api

import kotlinx.serialization.Serializable

/** Anfrage-Status einer Staffel (siehe [ReqSeason]). */
@Serializable
data class ReqState(
    val status: String,
    val mine: Boolean = false,
)
