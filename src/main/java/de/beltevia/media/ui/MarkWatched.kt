/*
 * Sends one watched-state PUT for a video, season or series, then bumps liveTick even when the
 * request failed.
 */
package de.beltevia.media.ui

import de.beltevia.media.AppState
import de.beltevia.media.api.Progress
import de.beltevia.media.api.SeriesWatchedIn
import de.beltevia.media.api.WatchedIn
import kotlinx.serialization.json.JsonElement

/** Mark a movie/episode, a season, or a whole series as watched/unwatched. */
suspend fun markWatched(app: AppState, isVideo: Boolean, t: MenuTarget, w: Boolean) {
    // Errors are caught and dropped here, so a failed request goes unreported.
    runCatching {
        val api = app.api
        if (isVideo) {
            api.put<WatchedIn, Progress>("/api/progress/${t.id}/watched", WatchedIn(!w))
        } else {
            // A series target sends its own id with a null season, while a season target sends its
            // seriesId and seasonNumber.
            val seriesId = if (t.kind == "series") t.id else t.seriesId
            val season = if (t.kind == "season") t.seasonNumber else null
            api.put<SeriesWatchedIn, JsonElement>(
                "/api/progress/series/$seriesId/watched", SeriesWatchedIn(!w, season))
        }
    }
    app.liveTick++
}
