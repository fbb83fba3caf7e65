package de.beltevia.media.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import de.beltevia.media.api.Progress
import de.beltevia.media.api.Video

@Composable fun VideoDetailScreen(id: String) {
    val app = LocalApp.current
    val scope = rememberCoroutineScope()
    var tick by remember { mutableStateOf(0) }
    // id, tick and app.refreshTick are passed as the load's keys.
    val state = rememberLoad(id, tick, app.refreshTick) {
        // A failed video fetch is not caught here, so it fails the whole load; only the progress
        // fetch falls back to null.
        val v = app.api.get<Video>("/api/videos/$id")
        // Missing or unreadable progress is shown as no progress.
        val p = try {
            app.api.get<Progress?>("/api/progress/$id")
        } catch (e: Exception) {
            null
        }
        v to p
    }
    LoadableContent(state) { (video, progress) ->
        VideoDetailContent(app, scope, video, progress)
    }
}
