/*
 * Sends the three limit fields as a JSON PUT to the admin wish-limits endpoint and reports the
 * result through the info state. Only a save that gets a success status and a readable body
 * increments the tick counter.
 */
package de.beltevia.media.ui

import androidx.compose.runtime.MutableState
import de.beltevia.media.AppState
import de.beltevia.media.api.ApiException
import de.beltevia.media.api.WishLimits
import io.ktor.client.call.body
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import kotlinx.serialization.json.JsonElement

suspend fun saveWishLimits(
    app: AppState,
    movieState: MutableState<String>,
    seriesState: MutableState<String>,
    daysState: MutableState<String>,
    tickState: MutableState<Int>,
    infoState: MutableState<String?>,
) {
    var infoValue: String?
    try {
        val api = app.api
        // Unparsable or empty text falls back to 0 for movies and series and to 7 for days, so
        // "abc" in the days field sends 7.
        val movieValueResult = movieState.value.toIntOrNull() ?: 0
        val seriesValueResult = seriesState.value.toIntOrNull() ?: 0
        val daysValueResult = daysState.value.toIntOrNull() ?: 7
        val body = WishLimits(movieValueResult, seriesValueResult, daysValueResult)
        val response = api.send(HttpMethod.Put, "/api/admin/wishes/limits") {
            contentType(ContentType.Application.Json)
            setBody(body)
        }
        if (!response.status.isSuccess()) {
            throw ApiException(response.status.value, api.errorText(response))
        }
        response.body<JsonElement>()
        tickState.value = tickState.value + 1
        infoValue = "Gespeichert."
    } catch (e: ApiException) {
        // Only ApiException is caught here; its message, which may be null, replaces the info
        // text.
        infoValue = e.message
    }
    infoState.value = infoValue
}
