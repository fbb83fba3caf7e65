package de.beltevia.media.api

import kotlinx.serialization.Serializable

/** Eine Reihe der Anfragen-Startseite (`/api/wishes/home`). */
@Serializable
data class ReqSection(val key: String, val title: String, val items: List<ReqItem> = emptyList())
