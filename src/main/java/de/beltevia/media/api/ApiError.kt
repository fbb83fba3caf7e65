package de.beltevia.media.api

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/** Fehlerkoerper des Servers: `{"detail": ...}`; `detail` ist beliebiges JSON. */
@Serializable internal data class ApiError(val detail: JsonElement? = null)
