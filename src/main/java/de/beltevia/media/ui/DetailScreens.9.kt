package de.beltevia.media.ui

import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import de.beltevia.media.AppState
import kotlinx.coroutines.launch

@Composable
fun VideoDetailScreen(app: AppState, id: Int) {
    val scope = rememberCoroutineScope()
    // Keyed on id so the flow is rebuilt only when the id changes.
    responseUi(app, remember(id) { videoWithProgressFlow(app, id) }, { _, _ -> }) { (v, p) ->
        val isEpisode = v.mediaType == "episode"
        // With no progress this is 0.0, which hides the resume button.
        val resumeSec = p?.positionSeconds ?: 0.0
        // Seeded from v and reset whenever a new v arrives. The toggle flips it only after the API
        // call returns, so a failed call leaves it unchanged.
        var fav by remember(v) { mutableStateOf(v.isFavorite) }
        // Same reset rule as fav; after a successful change the library is reloaded as well.
        var watched by remember(v) { mutableStateOf(v.watched) }
        var listDialog by remember { mutableStateOf(false) }
        var improve by remember { mutableStateOf(false) }
        var listMessage by remember { mutableStateOf<String?>(null) }
        // Groups that come out blank are dropped, so with no year and no duration the first line
        // is omitted. The original title shows only when it differs from the title.
        val meta = listOfNotNull(
            listOfNotNull(v.year?.toString(), formatDuration(v.durationSeconds)).joinToString(" · ").ifBlank { null },
            listOfNotNull(v.resolutionLabel, v.audioLabel).joinToString(" · ").ifBlank { null },
            v.originalTitle?.takeIf { it != v.title }?.let { "Originaltitel: $it" },
            if (isEpisode) v.aired?.let { "Ausgestrahlt: $it" } else null,
        )
        val hero = v.backdropUrl ?: v.stillUrl
        // Episodes prefer their still and fall back to the poster.
        val poster = if (isEpisode) (v.stillUrl ?: v.posterUrl) else v.posterUrl
        DetailScaffold(
            heroUrl = hero,
            posterUrl = poster,
            posterAtEnd = isEpisode,
            kicker = if (isEpisode) "${v.seriesTitle ?: ""} · Staffel ${v.seasonNumber} · Folge ${v.episodeNumber}" else null,
            title = v.title,
            metaLine = meta,
            genres = v.genres,
            actions = {
                if (resumeSec > 0.5 && !v.watched) {
                    // Resume is offered only past 0.5 s and when v.watched is false. It reads
                    // v.watched, not the local toggle.
                    Button(onClick = { app.push(Screen.Player(v.id, resumeSec)) }) { Text("Fortsetzen ab ${fmtSec(resumeSec)}") }
                }
                Button(onClick = { app.push(Screen.Player(v.id, 0.0)) }) { Text(if (resumeSec > 0.5 && !v.watched) "Von vorn" else "Abspielen") }
                if (!isEpisode) FavoriteToggle(fav) { scope.launch { runCatching { if (fav) app.api.unfavorite(v.id) else app.api.favorite(v.id); fav = !fav } } }
                if (!isEpisode) OutlinedButton(onClick = { listDialog = true }) { Text("Zu Liste") }
                WatchedToggle(watched) { scope.launch { runCatching { if (watched) app.api.markUnwatched(v.id) else app.api.markWatched(v.id); watched = !watched; app.loadLibrary() } } }
                listMessage?.let { Text(it) }
            },
            description = v.description,
            people = v.cast,
            footerExtra = {
                item { FilesBlock(app, v.id) }
                if (!isEpisode) item { StreamsBlock(app, v.id) }
            },
            improveLabel = "Untertitel fehlen oder Qualität passt nicht?",
            onImprove = { improve = true },
        )
        if (listDialog) AddToListDialog(v.id) { msg -> listDialog = false; listMessage = msg }
        // Movies pass only movieId and episodes only seriesId, so at most one is non-null.
        if (improve) ImproveDialog(
            movieId = if (isEpisode) null else v.id,
            seriesId = if (isEpisode) v.seriesId else null,
            seriesTitle = if (isEpisode) (v.seriesTitle ?: v.title) else v.title,
            onDismiss = { improve = false },
        )
    }
}
