/*
 * Sends a user's movie and series limits, read from text states, to the admin wishes endpoint as a
 * JSON PUT request, then increments the tick state.
 */
package de.beltevia.media.ui

import androidx.compose.runtime.MutableState
import de.beltevia.media.AppState
import de.beltevia.media.api.ApiException
import de.beltevia.media.api.UserLimitsIn
import de.beltevia.media.api.WishUser
import io.ktor.client.call.body
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import kotlinx.serialization.json.JsonElement

internal suspend fun sendUserLimits(
    app: AppState, user: WishUser,
    movieState: MutableState<String>, seriesState: MutableState<String>,
    tickState: MutableState<Int>,
) {
    // Failures are swallowed; the tick is bumped either way so the list reloads.
    runCatching {
        val api = app.api
        // A limit whose text does not parse as an integer is sent as null.
        val body = UserLimitsIn(
            movieState.value.toIntOrNull(),
            seriesState.value.toIntOrNull(),
        )
        val response = api.send(
            HttpMethod.Put,
            "/api/admin/wishes/users/${user.id}/limits",
        ) {
            contentType(ContentType.Application.Json)
            setBody(body)
        }
        // A non-success status becomes an ApiException that the surrounding runCatching catches.
        if (!response.status.isSuccess()) {
            throw ApiException(response.status.value, api.errorText(response))
        }
        // The parsed JSON is discarded, and a parse failure is also caught.
        response.body<JsonElement>()
    }
    tickState.value++
}
