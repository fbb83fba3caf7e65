package de.beltevia.media.ui

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.unit.dp
import de.beltevia.media.AppState
import de.beltevia.media.Screen
import de.beltevia.media.api.Video
import de.beltevia.media.textMuted
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Action buttons of the video detail screen; the states are owned by the screen itself.
@Composable
private fun DetailActions(
    resumeAt: Double,
    app: AppState,
    video: Video,
    scope: CoroutineScope,
    favState: MutableState<Boolean>,
    watchedState: MutableState<Boolean>,
    isEpisode: Boolean,
    listDialogState: MutableState<Boolean>,
    listMessageState: MutableState<String?>,
) {
    var isFav by favState
    var isWatched by watchedState
    var showListDialog by listDialogState
    // Read-only here; this function only ever sets the dialog flag.
    val listMessage by listMessageState

    // The same threshold as the restart button, so "Neu starten" shows only when the label offers
    // resuming.
    PlayButton(
        label = if (resumeAt > 60) "Weiter ab ${formatClock(resumeAt)}" else "Abspielen",
        onClick = { app.nav.push(Screen.Player(video.id)) },
    )
    if (resumeAt > 60) {
        NOutlinedButton(onClick = {
            scope.launch {
                val api = app.api
                val msgs = app.msgs
                // Without an api or msgs instance the tap does nothing, with no state change and
                // no message.
                if (api == null || msgs == null) return@launch
                // A successful reset changes no local state here; resumeAt stays as passed in
                // until the screen gets new data.
                runCatching { api.resetProgress(video.id) }
                    .onSuccess { msgs.syncBank() }
                    .onFailure { msgs.show(api, app.nav, "Reset fehlgeschlagen: ${it.message}") }
            }
        }) { Text("Neu starten") }
    }
    FavoriteButton(
        active = isFav,
        onClick = {
            scope.launch {
                val api = app.api
                val msgs = app.msgs
                if (api == null || msgs == null) return@launch
                // The toggle is optimistic: the new value shows at once and is rolled back to the
                // previous one if the request fails.
                val next = !isFav
                isFav = next
                runCatching {
                    if (next) api.addFavorite(video.id) else api.removeFavorite(video.id)
                }
                    .onSuccess { msgs.syncBank() }
                    .onFailure {
                        // Rolls back to the value before the tap, not a fresh negation, so a later
                        // state change is not flipped again.
                        isFav = !next
                        msgs.show(api, app.nav, "Favorit konnte nicht gespeichert werden: ${it.message}")
                    }
            }
        },
    )
    WatchedButton(
        watched = isWatched,
        onClick = {
            scope.launch {
                val api = app.api
                val msgs = app.msgs
                if (api == null || msgs == null) return@launch
                val next = !isWatched
                isWatched = next
                runCatching {
                    if (next) api.markWatched(video.id) else api.markUnwatched(video.id)
                }
                    .onSuccess { msgs.syncBank() }
                    .onFailure {
                        // Rolls back to the value from before this tap, as with favourites.
                        isWatched = !next
                        msgs.show(api, app.nav, "Gesehen-Status konnte nicht gespeichert werden: ${it.message}")
                    }
            }
        },
    )
    if (isEpisode && video.seriesId != null) {
        NOutlinedButton(onClick = { app.nav.push(Screen.Series(video.seriesId)) }) { Text("Zur Serie") }
    }
    if (isEpisode && video.nextEpisodeId != null) {
        // Uses replace, while the other navigation buttons push.
        NOutlinedButton(onClick = { app.nav.replace(Screen.Episode(video.nextEpisodeId)) }) { Text("Nächste Folge →") }
    }
    NOutlinedButton(onClick = { showListDialog = true }) {
        Icon("plus", size = 14.dp, color = textMuted)
        Text(" Liste")
    }
    if (app.me?.isAdmin() == true) {
        NOutlinedButton(onClick = { app.nav.push(Screen.AdminVideo(video.id)) }) { Text("Verwalten") }
    }
    listMessage?.let { Text(it, color = textMuted, style = MaterialTheme.typography.bodySmall) }
}

// Content sections of the video detail scaffold.
private fun LazyListScope.videoDetailSections(video: Video, isEpisode: Boolean, app: AppState) {
    if (video.studios.isNotEmpty()) {
        item {
            Text(
                video.studios.joinToString(", ") { it.name },
                color = textMuted,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
    // Episodes show no description in this section.
    if (!isEpisode) {
        item {
            video.description?.let { Text(it, style = MaterialTheme.typography.bodyMedium) }
        }
    }
    item {
        Text("ID: ${video.id}", color = textMuted, style = MaterialTheme.typography.bodySmall)
    }
}
