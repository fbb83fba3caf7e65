/*
 * Renames a list by sending a JSON PATCH with the new name, then bumps the caller's tick and
 * refreshTick whether or not the request succeeded.
 */
package de.beltevia.media.ui

import androidx.compose.runtime.MutableState
import de.beltevia.media.AppState
import de.beltevia.media.api.ApiException
import de.beltevia.media.api.NameIn
import io.ktor.client.call.body
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import kotlinx.serialization.json.JsonElement

class RenameListAction(
    private val app: AppState,
    private val id: String,
    private val name: String,
    private val tick: MutableState<Int>,
) {
    suspend fun run() {
        // runCatching absorbs both transport errors and the ApiException thrown below, so nothing
        // reaches the caller.
        runCatching {
            val api = app.api
            val response = api.send(
                HttpMethod.Patch, "/api/lists/$id",
            ) { contentType(ContentType.Application.Json); setBody(NameIn(name)) }
            // Non-2xx responses become an ApiException carrying the server's error text
            if (!response.status.isSuccess()) throw ApiException(response.status.value, api.errorText(response))
            // The body is decoded as a JsonElement, but the runCatching result is never used.
            response.body<JsonElement>()
        }
        tick.value = tick.value + 1; app.refreshTick++
    }
}
