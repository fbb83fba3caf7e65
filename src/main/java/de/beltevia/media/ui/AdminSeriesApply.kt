/*
 * Sends the chosen TheTVDB candidate's id to the admin series endpoint, shows progress and outcome
 * in info, and increments tick and app.refreshTick on success.
 */
package de.beltevia.media.ui

import androidx.compose.runtime.MutableState
import de.beltevia.media.AppState
import de.beltevia.media.api.ApiException
import de.beltevia.media.api.Candidate
import de.beltevia.media.api.TvdbIdIn
import io.ktor.client.call.body
import io.ktor.http.HttpMethod
import io.ktor.http.isSuccess
import kotlinx.serialization.json.JsonElement

internal suspend fun applyTvdbCandidate(app: AppState, id: String, c: Candidate, info: MutableState<String?>, tick: MutableState<Int>) {
    info.value = "Hole von TheTVDB …"
    try {
        val r = app.api.send(HttpMethod.Post, "/api/admin/series/$id/tvdb", TvdbIdRequestBuilder(TvdbIdIn(c.id)))
        // A failed status becomes an ApiException with the server's error text, which the catch
        // shows in info.
        if (!r.status.isSuccess()) throw ApiException(r.status.value, app.api.errorText(r))
        r.body<JsonElement>()
        // Runs only after a successful status and a body parsed as JSON.
        tick.value++; app.refreshTick++
        info.value = "Übernommen: ${c.title}"
    } catch (e: ApiException) { info.value = e.message }
}
