package de.beltevia.media.ui

import androidx.compose.runtime.MutableState
import de.beltevia.media.AppState
import de.beltevia.media.api.ApiException
import de.beltevia.media.api.FavoriteNameIn
import io.ktor.client.call.body
import io.ktor.http.HttpMethod
import io.ktor.http.isSuccess
import kotlinx.serialization.json.JsonElement

/** Speichert ein Studio oder eine Person als Favorit und markiert den
 * Knopf danach als gespeichert. */
internal class FavoriteSaveAction(
    private val app: AppState,
    private val type: String,
    private val name: String,
    private val saved: MutableState<Boolean>,
) {
    suspend fun run() {
        try {
            val api = app.api
            val body = FavoriteNameIn(
                if (type == "studio") "studio" else "person",
                name,
            )
            val response = api.send(HttpMethod.Post, "/api/favorites", FavoritePostBlock(body))
            if (!response.status.isSuccess()) {
                throw ApiException(response.status.value, api.errorText(response))
            }
            // The JSON result is discarded. If reading it throws anything other than ApiException,
            // saved stays unchanged and the exception propagates.
            response.body<JsonElement>()
            saved.value = true
        } catch (e: ApiException) {
            // Bei einem API-Fehler bleibt der Knopf offen, damit erneut gespeichert werden kann.
            saved.value = false
        }
    }
}
