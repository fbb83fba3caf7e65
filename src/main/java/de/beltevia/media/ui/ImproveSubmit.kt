/*
 * Posts an improvement wish for a video and series, built from the chosen items and an optional
 * note, and reports the outcome through Compose state holders: success sets done, an ApiException
 * puts its message in error, and busy is cleared in every case.
 */
package de.beltevia.media.ui

import androidx.compose.runtime.MutableState

import de.beltevia.media.AppState
import de.beltevia.media.api.ApiException

import io.ktor.client.call.body
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import io.ktor.http.isSuccess

import kotlinx.serialization.json.JsonElement

private suspend fun submitImprove(
    app: AppState,
    videoId: String,
    seriesId: String,
    chosen: MutableState<Set<String>>,
    note: MutableState<String>,
    done: MutableState<Boolean>,
    error: MutableState<String?>,
    busy: MutableState<Boolean>,
) {
    try {
        val response = app.api.send(HttpMethod.Post, "/api/wishes/improve") {
            contentType(ContentType.Application.Json)
            // A note that trims to blank, such as "  ", is sent as null.
            setBody(ImproveCreate(videoId, seriesId, chosen.value.toList(), note.value.trim().ifBlank { null }))
        }
        // A non-success status becomes an ApiException so that the catch below records it.
        if (!response.status.isSuccess()) throw ApiException(response.status.value, app.api.errorText(response))
        // The reply is decoded only to make sure it is valid JSON; its content is not used.
        response.body<JsonElement>()
        done.value = true
    } catch (e: ApiException) { error.value = e.message } finally { busy.value = false }
}
