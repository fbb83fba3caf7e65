/*
 * Sends a library as JSON to the admin libraries endpoint; only after a success status does it
 * bump tick and refreshTick and clear the cached libraries.
 */
package de.beltevia.media.ui

import androidx.compose.runtime.MutableState
import de.beltevia.media.AppState
import de.beltevia.media.api.ApiException
import de.beltevia.media.api.LibraryIn
import io.ktor.client.call.body
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import kotlinx.serialization.json.JsonElement

// Creates a new library when id is null, otherwise updates the existing one.
internal suspend fun saveLibrary(id: String?, app: AppState, body: LibraryIn, tick: MutableState<Int>, info: MutableState<String?>) {
    try {
        val response = if (id == null) app.api.send(HttpMethod.Post, "/api/admin/libraries") { contentType(ContentType.Application.Json); setBody(body) }
        else app.api.send(HttpMethod.Patch, "/api/admin/libraries/$id") { contentType(ContentType.Application.Json); setBody(body) }
        // A non-success status becomes an ApiException built from errorText, so the updates below
        // are skipped and its message goes into info; a success body is parsed as JSON and
        // dropped.
        if (response.status.isSuccess()) response.body<JsonElement>() else throw ApiException(response.status.value, app.api.errorText(response))
        tick.value += 1
        app.libraries = emptyList(); app.refreshTick++
    } catch (e: ApiException) { info.value = e.message }
}
