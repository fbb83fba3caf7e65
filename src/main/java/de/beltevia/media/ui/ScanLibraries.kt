/*
 * Asks the server to queue a library scan with an empty JSON object as body, then writes a German
 * status text or the error message into the given state.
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

internal suspend fun scanLibraries(app: AppState, info: MutableState<String?>) {
    // Clears any earlier message so an old result is not shown while the request runs.
    info.value = null
    try {
        val body = mapOf<String, String>()
        val resp = app.api.send(HttpMethod.Post, "/api/admin/scan") {
            contentType(ContentType.Application.Json)
            setBody(body)
        }
        // Turns a non-success status into an ApiException so the catch below shows the server's
        // error text.
        if (!resp.status.isSuccess()) throw ApiException(resp.status.value, app.api.errorText(resp))
        resp.call.body<JsonElement>()
        info.value = "Scan eingereiht – Stand unter „Medienscan“."
    } catch (e: ApiException) {
        info.value = e.message
    }
    // Runs after success and after a caught ApiException; any other exception propagates and skips
    // this increment.
    app.refreshTick++
}
