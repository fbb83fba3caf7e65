package de.beltevia.media.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import de.beltevia.media.AppState
import de.beltevia.media.Screen
import de.beltevia.media.api.Season
import de.beltevia.media.api.Series

// Content of the series' season row: one card per season, keyed by its id
private fun LazyListScope.seriesSeasonItems(s: Series, app: AppState) {
    // Keys must be unique within the list, so two seasons with the same id make Compose throw at
    // layout time.
    items(s.seasons, key = { it.id }) { season ->
        SeasonCard(season) { app.nav.push(Screen.Season(s.id, season.number)) }
    }
}

private fun LazyListScope.similarSeriesItem(s: Series) {
    item {
        SimilarRow("series", s.id)
    }
}

@Composable
private fun seasonContent(layout: LayoutInfo, seriesId: String, app: AppState, se: Season) {
    // The first unwatched episode is pre-selected, otherwise the first in the list
    val firstOpen = se.episodes.firstOrNull { !it.watched } ?: se.episodes.firstOrNull()
    // Meta joins the year and episode count, e.g. year 2019 with 8 episodes gives "2019 · 8
    // Folgen", and a missing year leaves just "8 Folgen". With no episodes, firstOpen is null and
    // no play button is shown.
    DetailScaffold(
        backdrop = se.series.backdropUrl,
        poster = se.posterUrl ?: se.series.posterUrl,
        false,
        title = se.series.title,
        subtitle = se.name ?: if (se.number == 0) "Specials" else "Staffel ${se.number}",
        meta = listOf(
            listOfNotNull(se.year?.toString(), "${se.episodes.size} Folgen")
                .joinToString(" \u00b7 ")
        ),
        topChips = emptyList(),
        presetActions = {
            firstOpen?.let { ep ->
                PlayButton("Abspielen: Folge ${ep.episodeNumber}") {
                    app.nav.push(Screen.Player(ep.id))
                }
            }
            se.prevSeason?.let { p ->
                NOutlinedButton(onClick = { app.nav.replace(Screen.Season(seriesId, p)) }) {
                    Text("\u2039 Staffel $p")
                }
            }
            se.nextSeason?.let { n ->
                NOutlinedButton(onClick = { app.nav.replace(Screen.Season(seriesId, n)) }) {
                    Text("Staffel $n \u203a")
                }
            }
        },
        overview = se.description,
        null,
        rows = {
            item {
                // The header item has no key. Episode ids must stay unique, just like the season
                // ids.
                Text("Folgen", modifier = Modifier.padding(horizontal = layout.sidePadding, vertical = 6.dp),
                    fontWeight = FontWeight.Bold)
            }
            items(se.episodes, key = { it.id }) { ep ->
                EpisodeRow(ep, se, seriesId)
            }
        }
    )
}
