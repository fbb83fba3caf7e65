/*
 * Flips a video's favorite marker on the server, then mirrors the result into the Compose state
 * the caller passes in.
 */
package de.beltevia.media.ui

import androidx.compose.runtime.MutableState
import de.beltevia.media.AppState
import de.beltevia.media.api.ApiException
import de.beltevia.media.api.FavoriteCreate
import de.beltevia.media.api.Video
import kotlinx.serialization.json.JsonElement

internal suspend fun toggleFavorite(
    app: AppState,
    v: Video,
    fav: MutableState<Boolean>,
) {
    try {
        if (fav.value) app.api.delete("/api/favorites/video/${v.id}")
        else app.api.post<FavoriteCreate, JsonElement>("/api/favorites", FavoriteCreate("video", v.id))
        // The local flag flips only after the request returns, so a thrown ApiException leaves it
        // matching the server.
        fav.value = !fav.value
    } catch (_: ApiException) {
        // Favorite marker stays unchanged on failure.
    }
}
