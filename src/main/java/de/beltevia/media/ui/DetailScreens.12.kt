package de.beltevia.media.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Edit
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import de.beltevia.media.AppState
import de.beltevia.media.Screen
import kotlinx.coroutines.launch

@Composable
fun SeriesScreen(app: AppState, seriesId: String) {
    val layout = LocalLayout.current
    val scope = rememberCoroutineScope()
    // Keyed on seriesId, so a different id fetches again instead of reusing the earlier series.
    val data = rememberRemote(key = seriesId) { app.api.series(seriesId) }
    LoadState(data) { s ->
        val favorite = remember(s) { mutableStateOf(s.isFavorite) }
        // Not keyed on s, so an open dialog stays open when the series data reloads.
        var improving by remember { mutableStateOf(false) }
        if (improving) {
            ImproveDialog(null, s.id, s.title) { improving = false }
        }
        val continueEp = s.nextEpisode
        val caption = buildList {
            // A null year is left out, giving "3 Staffeln · 24 Folgen" instead of "2019 · 3
            // Staffeln · 24 Folgen".
            s.year?.let { add(it.toString()) }; add("${s.seasons.size} Staffeln"); add("${s.episodeCount} Folgen")
        }.joinToString(" · ")
        DetailScaffold(
            backdrop = s.backdropUrl,
            poster = s.posterUrl,
            false,
            null,
            title = s.title,
            infoLines = listOf(caption) + listOfNotNull(s.studios.takeIf { it.isNotEmpty() }?.let { "Sender: ${it.joinToString(", ")}" }),
            tags = s.genres,
            primaryActions = {
                if (continueEp != null) {
                    // More than 60 seconds of progress counts as started, so 61 s reads "Weiter:
                    // S1 E2" and 45 s reads "Abspielen: S1 E2".
                    val label = if (continueEp.positionSeconds > 60) "Weiter: S${continueEp.seasonNumber} E${continueEp.episodeNumber}"
                        else "Abspielen: S${continueEp.seasonNumber} E${continueEp.episodeNumber}"
                    PlayButton(label) { app.nav.push(Screen.Player(continueEp.id)) }
                }
                val me = app.me
                if (me != null && me.isAdmin) {
                    NOutlinedButton(onClick = { app.nav.push(Screen.AdminSeries(s.id)) }) {
                        Icon(Icons.Rounded.Edit, null, Modifier.size(18.dp))
                        Spacer(Modifier.width(6.dp))
                        Text("Verwalten")
                    }
                }
                FavoriteButton(favorite.value) {
                    // The toggle result returned by the API becomes the shown state, so the button
                    // reflects the server rather than a local flip. The launch runs in this
                    // screen's scope and is cancelled when the screen leaves composition.
                    scope.launch { favorite.value = app.api.toggleFavorite("series", s.id) }
                }
            },
            description = s.description,
            people = s.cast,
            lazyItems = {
                item {
                    Text(
                        "Staffeln",
                        Modifier.padding(horizontal = layout.sidePadding, vertical = 6.dp),
                        fontWeight = FontWeight.Bold
                    )
                    NRow(contentPadding = PaddingValues(horizontal = layout.sidePadding), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                        // Season ids serve as item keys, so ids must be unique within one series.
                        items(s.seasons, key = { it.id }) { season ->
                            SeasonCard(season) { app.nav.push(Screen.Episodes(s.id, season.id, season.title)) }
                        }
                    }
                }
                item {
                    Text("${s.episodeCount} Folgen")
                }
            },
            trailerId = s.id,
            feedbackHint = "Untertitel oder Folgen fehlen, Qualität passt nicht?",
            onReport = { improving = true }
        )
    }
}
