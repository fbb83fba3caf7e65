/*
 * Sends a GET to /api/lists and writes the decoded lists into the given Compose state, which lets
 * observing UI recompose.
 */
package de.beltevia.media.ui

import androidx.compose.runtime.MutableState
import de.beltevia.media.AppState
import de.beltevia.media.api.ApiException
import de.beltevia.media.api.UserList
import io.ktor.client.call.body
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.http.HttpMethod
import io.ktor.http.isSuccess

internal suspend fun loadUserLists(app: AppState, lists: MutableState<List<UserList>>) {
    // Any failure falls back to an empty list
    val loaded = runCatching {
        val response = app.api.send(HttpMethod.Get, "/api/lists", fun HttpRequestBuilder.() {})
        // A non-success status throws here, so an error body is never decoded as lists.
        if (!response.status.isSuccess()) throw ApiException(response.status.value, app.api.errorText(response))
        response.body<List<UserList>>()
    }.getOrDefault(emptyList())
    // The state is overwritten even on failure, which clears any lists shown earlier.
    lists.value = loaded
}
