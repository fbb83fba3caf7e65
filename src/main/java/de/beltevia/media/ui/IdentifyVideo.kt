/*
 * Posts the chosen candidate's TMDB id to the identify endpoint of one video. On success it bumps
 * two refresh counters and reports the candidate title in info; on failure it reports the error
 * message there instead.
 */
package de.beltevia.media.ui

import androidx.compose.runtime.MutableState
import de.beltevia.media.AppState
import de.beltevia.media.api.ApiException
import de.beltevia.media.api.Candidate
import de.beltevia.media.api.TmdbIdIn
import io.ktor.client.call.body
import io.ktor.http.HttpMethod
import io.ktor.http.isSuccess
import kotlinx.serialization.json.JsonElement

/** Ordnet das Video dem gewählten TMDB-Treffer zu. */
internal suspend fun identifyVideo(
    app: AppState,
    id: String,
    c: Candidate,
    tick: MutableState<Int>,
    info: MutableState<String?>,
) {
    // The try expression's result is assigned to info: the confirmation text on success, or
    // e.message on failure.
    info.value = try {
        app.api.send(HttpMethod.Post, "/api/admin/videos/$id/identify", JsonPostBody(TmdbIdIn(c.id))).let { resp ->
            if (!resp.status.isSuccess()) throw ApiException(resp.status.value, app.api.errorText(resp))
            resp.body<JsonElement>()
        }
        // Both counters change only after a successful response, so their observers refresh, and a
        // failure leaves them untouched.
        tick.value++
        app.refreshTick++
        "Übernommen: " + c.title
    } catch (e: ApiException) { e.message }
}
