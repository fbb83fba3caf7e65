/*
 * Toggles a series favorite on the server and then flips the shared Compose state to match. An
 * ApiException leaves the state untouched.
 */
package de.beltevia.media.ui

import androidx.compose.runtime.MutableState
import de.beltevia.media.AppState
import de.beltevia.media.api.ApiException
import de.beltevia.media.api.FavoriteCreate
import de.beltevia.media.api.Series
import io.ktor.client.call.body
import io.ktor.http.HttpMethod
import io.ktor.http.isSuccess
import kotlinx.serialization.json.JsonElement

internal suspend fun toggleSeriesFavorite(
    app: AppState,
    s: Series,
    fav: MutableState<Boolean>,
) {
    try {
        // The current state picks the call: true deletes the favorite, false posts a new one.
        if (fav.value) {
            app.api.delete("/api/favorites/series/${s.id}")
        } else {
            val api = app.api
            val response =
                api.send(HttpMethod.Post, "/api/favorites", PostBodyConfigurer(FavoriteCreate("series", seriesId = s.id)))
            // A non-success status becomes an ApiException with the API's error text, so it lands
            // in the catch below.
            if (!response.status.isSuccess()) {
                throw ApiException(response.status.value, api.errorText(response))
            }
            // The JSON result is read but not used.
            response.body<JsonElement>()
        }
        // This runs only after the branch finishes without throwing, so a failed call never flips
        // the button.
        fav.value = !fav.value
    } catch (e: ApiException) {
        // Btn bleibt im alten Zustand.
    }
}
