package de.beltevia.media.api

import kotlinx.serialization.Serializable

/** One recommendation row. [key] identifies the row. */
@Serializable
data class RecoRow(
    val key: String,
    val title: String,
    val items: List<CatalogItem> = emptyList()
)
