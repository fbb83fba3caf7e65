/*
 * Sends an admin PATCH for one season, built from three form fields, and reports the outcome as a
 * message through onDone, whether the save succeeded or the server refused it.
 */
package de.beltevia.media.ui

import androidx.compose.runtime.MutableState
import de.beltevia.media.AppState
import de.beltevia.media.api.ApiException
import de.beltevia.media.api.SeasonEdit
import io.ktor.client.call.body
import io.ktor.http.HttpMethod
import io.ktor.http.isSuccess
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject

internal suspend fun saveSeasonEdit(
    app: AppState,
    se: SeasonEdit,
    onDone: (String) -> Unit,
    name: MutableState<String>,
    desc: MutableState<String>,
    year: MutableState<String>,
) {
    try {
        val body = buildJsonObject {
            // Blank or whitespace-only text is sent as JSON null rather than an empty string, so "
            // " becomes null.
            put("name", name.value.trim().takeIf { it.isNotBlank() }?.let(::JsonPrimitive) ?: JsonNull)
            put("description", desc.value.trim().takeIf { it.isNotBlank() }?.let(::JsonPrimitive) ?: JsonNull)
            // Year is not trimmed: "2021" becomes 2021, while " 2021" or "abc" becomes null.
            put("year", year.value.toIntOrNull()?.let(::JsonPrimitive) ?: JsonNull)
        }
        val api = app.api
        val response = api.send(HttpMethod.Patch, "/api/admin/seasons/${se.id}", SeasonPatchBlock(body))
        if (!response.status.isSuccess()) {
            throw ApiException(response.status.value, api.errorText(response))
        }
        response.body<JsonElement>()
        onDone("Staffel gespeichert.")
    } catch (e: ApiException) {
        onDone(e.message ?: "Fehler")
    }
}
