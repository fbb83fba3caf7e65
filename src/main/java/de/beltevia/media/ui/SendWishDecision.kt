/*
 * Submits an admin decision on one wish as a JSON Decision over the shared api client, and turns
 * any non-success status into an ApiException holding the status code and the server's error text.
 */
package de.beltevia.media.ui

import androidx.compose.runtime.MutableState
import de.beltevia.media.AppState
import de.beltevia.media.api.ApiException
import de.beltevia.media.api.Decision
import de.beltevia.media.api.Wish
import io.ktor.client.call.body
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import kotlinx.serialization.json.JsonElement

// Posts the admin decision for a wish; a blank note is sent as null.
internal suspend fun sendWishDecision(app: AppState, w: Wish, action: String, noteState: MutableState<String>) {
    // Trimming before the blank check sends "  ok " as "ok" and sends a note of only spaces as
    // null.
    val reason = noteState.value.trim().takeIf { it.isNotBlank() }
    val resp = app.api.send(HttpMethod.Post, "/api/admin/wishes/${w.id}/decision") {
        contentType(ContentType.Application.Json)
        setBody(Decision(action, reason))
    }
    // A success body is parsed as JsonElement and then dropped, so malformed JSON still throws
    // while callers get Unit.
    if (resp.status.isSuccess()) resp.body<JsonElement>() else throw ApiException(resp.status.value, app.api.errorText(resp))
}
