/*
 * Adds or removes a favorite for a menu target, picking the series or video route from its kind;
 * runCatching swallows every failure, including the ApiException thrown below for a non-success
 * POST status.
 */
package de.beltevia.media.ui

import de.beltevia.media.AppState
import de.beltevia.media.api.ApiException
import de.beltevia.media.api.FavoriteCreate
import io.ktor.client.call.body
import io.ktor.http.HttpMethod
import io.ktor.http.isSuccess
import kotlinx.serialization.json.JsonElement

/** Legt einen Favoriten an oder loescht ihn; danach wird liveTick erhoeht, auch wenn der Aufruf fehlschlug. */
internal suspend fun toggleFavorite(app: AppState, target: MenuTarget, fav: Boolean) {
    runCatching {
        // Any kind other than "series" falls back to the video route.
        val isSeries = target.kind == "series"
        // fav is the current state, so true means the favorite exists and is deleted.
        if (fav) {
            app.api.delete("/api/favorites/${if (isSeries) "series" else "video"}/${target.id}")
        } else {
            val api = app.api
            val body = if (isSeries) {
                FavoriteCreate("series", null, target.id)
            } else {
                FavoriteCreate("video", target.id, null)
            }
            val response = api.send(HttpMethod.Post, "/api/favorites", FavoriteCreateBlock(body))
            if (!response.status.isSuccess()) {
                throw ApiException(response.status.value, api.errorText(response))
            }
            response.body<JsonElement>()
        }
    }
    app.liveTick++
}
