package de.beltevia.media.ui

import androidx.compose.runtime.MutableState
import de.beltevia.media.AppState
import de.beltevia.media.api.ApiException
import io.ktor.client.call.body
import io.ktor.client.request.setBody
import io.ktor.http.HttpMethod
import io.ktor.http.isSuccess
import kotlinx.serialization.json.JsonElement

/**
 * Any failure, including a non-2xx status turned into ApiException, is swallowed by runCatching,
 * so the caller never sees an error.
 */
private suspend fun cancelJob(app: AppState, lane: String, tick: MutableState<Int>) {
    runCatching {
        val response = app.api.send(HttpMethod.Post, "/api/admin/jobs/$lane/cancel") { setBody(CancelIn(true)) }
        if (!response.status.isSuccess()) throw ApiException(response.status.value, app.api.errorText(response))
        response.body<JsonElement>()
    }
    // Bumped whether or not the cancel succeeded, so anything keyed on tick reloads either way.
    tick.value++
}
