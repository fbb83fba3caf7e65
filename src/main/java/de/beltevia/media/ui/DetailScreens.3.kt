package de.beltevia.media.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import de.beltevia.media.api.Series

// --- Detail Screens (Film/Serie/Staffel/Episode) ---

@Composable
fun SeriesScreen(id: String) {
    val app = LocalApp.current; val layout = LocalLayout.current; val scope = rememberCoroutineScope()
    // Reloads when the id changes or the app requests a refresh.
    val state = rememberLoad(id, app.refreshTick) { app.api.get<Series>("/api/series/$id") }
    LoadableContent(state) { s ->
    }
}
