/*
 * Sends the inverse of a video's watched flag to the progress endpoint and, on success, flips the
 * local state and bumps the app's refresh counter.
 */
package de.beltevia.media.ui

import androidx.compose.runtime.MutableState
import de.beltevia.media.AppState
import de.beltevia.media.api.ApiException
import de.beltevia.media.api.Progress
import de.beltevia.media.api.Video
import de.beltevia.media.api.WatchedIn

internal suspend fun toggleWatched(
    app: AppState,
    v: Video,
    watched: MutableState<Boolean>,
) {
    try {
        // The returned Progress is discarded; only success or an ApiException matters here.
        app.api.put<WatchedIn, Progress>(
            "/api/progress/${v.id}/watched",
            WatchedIn(!watched.value),
        )
        watched.value = !watched.value
        // Changing the counter lets code that reads refreshTick notice the change.
        app.refreshTick++
    } catch (_: ApiException) {
        // Watched marker stays unchanged on failure.
    }
}
