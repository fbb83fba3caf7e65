/*
 * Sends a cancel request for one job lane to the admin API, then bumps a Compose state counter.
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

/** Fordert Abbruch an; Fehler werden verschluckt, der Tick wird in jedem Fall erhöht. */
internal suspend fun cancelJob(app: AppState, lane: String, tick: MutableState<Int>) {
    runCatching {
        val resp = app.api.send(HttpMethod.Post, "/api/admin/jobs/$lane/cancel") {
            contentType(ContentType.Application.Json); setBody(CancelIn(false))
        }
        // Turning a non-success status into ApiException lets runCatching capture it along with
        // transport errors, so control still reaches the tick increment.
        if (!resp.status.isSuccess()) throw ApiException(resp.status.value, app.api.errorText(resp))
        resp.body<JsonElement>()
    }
    tick.value++
}
