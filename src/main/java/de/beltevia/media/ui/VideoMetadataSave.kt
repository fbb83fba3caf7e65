/*
 * Builds a JSON object from the video editor's form states and sends it with PATCH to the admin
 * endpoint for one video id. On success it raises two counters and puts a confirmation text in
 * infoState; an ApiException puts its message there instead.
 */
package de.beltevia.media.ui

import androidx.compose.runtime.MutableState
import de.beltevia.media.AppState
import de.beltevia.media.api.ApiException
import io.ktor.client.call.body
import io.ktor.http.HttpMethod
import io.ktor.http.isSuccess
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject

// Speichert die Metadaten eines Videos per PATCH und meldet das Ergebnis in infoState.
class VideoMetadataSave(
    private val app: AppState,
    private val id: String,
    private val titleState: MutableState<String>,
    private val originalState: MutableState<String>,
    private val sortState: MutableState<String>,
    private val descState: MutableState<String>,
    private val yearState: MutableState<String>,
    private val lockedState: MutableState<Boolean>,
    private val activeState: MutableState<Boolean>,
    private val tickState: MutableState<Int>,
    private val infoState: MutableState<String?>,
) {
    suspend fun run() {
        // Only ApiException is caught; any other exception leaves infoState unchanged and passes
        // to the caller.
        try {
            val body = buildJsonObject {
                put("title", JsonPrimitive(titleState.value.trim()))
                // Blank optional texts are sent as JSON null, not as empty strings; for example '
                // ' trims to '' and becomes null.
                put("original_title", originalState.value.trim().takeIf { it.isNotBlank() }?.let { JsonPrimitive(it) } ?: JsonNull)
                put("sort_title", sortState.value.trim().takeIf { it.isNotBlank() }?.let { JsonPrimitive(it) } ?: JsonNull)
                put("description", descState.value.trim().takeIf { it.isNotBlank() }?.let { JsonPrimitive(it) } ?: JsonNull)
                // Year is parsed without trimming: '2021' gives 2021, while ' 2021' or 'abc' send
                // null.
                put("year", yearState.value.toIntOrNull()?.let { JsonPrimitive(it) } ?: JsonNull)
                put("metadata_locked", JsonPrimitive(lockedState.value))
                put("status", JsonPrimitive(if (activeState.value) "active" else "pending"))
            }
            val api = app.api
            val response = api.send(HttpMethod.Patch, "/api/admin/videos/$id", AdminVideoJsonBody(body))
            // A non-success status becomes an ApiException carrying the API's error text, so the
            // catch below reports it.
            if (!response.status.isSuccess()) throw ApiException(response.status.value, api.errorText(response))
            response.body<JsonElement>()
            // Both counters change only after a successful response has been read.
            tickState.value += 1
            app.refreshTick++
            infoState.value = "Gespeichert."
        } catch (e: ApiException) { infoState.value = e.message }
    }
}
