package de.beltevia.media.ui

import androidx.compose.runtime.MutableState
import de.beltevia.media.AppState
import de.beltevia.media.api.ApiException
import de.beltevia.media.api.TvdbIdIn
import io.ktor.client.call.body
import io.ktor.http.HttpMethod
import io.ktor.http.isSuccess
import kotlinx.serialization.json.JsonElement

/**
 * Holt die Serie erneut von TheTVDB, zeigt den Stand in [info] an und stößt
 * danach über den Lade-Tick und den App-weiten Refresh-Tick das Neuladen an.
 */
internal suspend fun fetchAdminSeriesTvdb(
    app: AppState,
    id: String,
    info: MutableState<String?>,
    tick: MutableState<Int>,
) {
    // Set before the request so it shows while the call is suspended.
    info.value = "Hole von TheTVDB …"
    try {
        val response = app.api.send(HttpMethod.Post, "/api/admin/series/$id/tvdb", TvdbIdRequestBuilder(TvdbIdIn(null)))
        // A failed status goes to the catch below as an ApiException, so neither tick advances.
        if (!response.status.isSuccess()) {
            throw ApiException(response.status.value, app.api.errorText(response))
        }
        response.body<JsonElement>()
        // Lade-Tick erhöhen, damit die Übersicht neu lädt.
        tick.value = tick.value + 1
        app.refreshTick += 1
        info.value = "Neu geholt."
    } catch (e: ApiException) {
        info.value = e.message
    }
}
