package de.beltevia.media.api

import kotlinx.serialization.Serializable

/**
 * Gesamttreffer einer Suche.
 *
 * - [items]: passende Katalogeinträge.
 * - [episodes]: Treffer auf Episodenebene.
 * - [people]: passende Personen.
 *
 * Fehlende Felder werden beim Deserialisieren als leere Listen übernommen.
 */
@Serializable
data class SearchResult(
    val items: List<CatalogItem> = emptyList(),
    val episodes: List<SearchEpisode> = emptyList(),
    val people: List<String> = emptyList(),
)
