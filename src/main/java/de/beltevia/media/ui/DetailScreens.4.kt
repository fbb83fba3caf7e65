package de.beltevia.media.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import de.beltevia.media.AppState
import de.beltevia.media.Screen
import de.beltevia.media.api.EpisodeBrief
import de.beltevia.media.api.Season

@Composable
fun SeasonScreen(seriesId: String, number: Int) {
    val app = LocalApp.current
    val layout = LocalLayout.current
    // Keyed on seriesId, number and app so the fetch is rebuilt when the route changes, and never
    // requests a stale season.
    val load = remember(seriesId, number, app) {
        suspend { app.api.get<Season>("/api/series/$seriesId/seasons/$number") }
    }
    // Passing refreshTick as a key reloads the season whenever that tick changes, even with the
    // same ids.
    val state = rememberLoad(seriesId, number, app.refreshTick, load = load)
    LoadableContent(state) { se ->
        seasonScreenContent(layout, seriesId, app, se)
    }
}

@Composable
private fun EpisodeRow(ep: EpisodeBrief, menu: MenuTarget) {
    val app = LocalApp.current
    val layout = LocalLayout.current
    // Width of the episode still, wider on wide layouts.
    val stillW = if (layout.wide) 240.dp else 150.dp
    WithItemMenu(menu = menu, onDetail = { app.nav.push(Screen.Episode(ep.id)) }) { click ->
        episodeRowContent(layout, stillW, ep, app, click)
    }
}

@Composable
private fun DetailScaffold(
    title: String,
    overline: String?,
    backdrop: String?,
    poster: String?,
    posterIsStill: Boolean,
    pad: Dp,
    metaLines: List<String>,
    genres: List<String>,
    description: String?,
    onImprove: (() -> Unit)?,
    improveHint: String?,
    actions: @Composable () -> Unit,
    cast: List<CastPerson>? = null,
    extra: (LazyListScope.() -> Unit)? = null,
    castSeriesId: String? = null,
) {
    val layout = LocalLayout.current

    LazyColumn(Modifier.fillMaxSize().background(C.bg)) {
        item {
            detailScaffoldHeader(layout, backdrop, poster)
        }

        item {
            detailScaffoldDetails(
                posterIsStill, layout, pad, overline, title, metaLines, genres, description,
                onImprove, poster, actions, improveHint,
            )
        }

        // Null and empty cast both skip the section, so no empty cast row is shown.
        if (!cast.isNullOrEmpty()) {
            item {
                detailScaffoldCast(pad, cast, castSeriesId)
            }
        }

        // Caller-supplied rows go after the cast section and before the closing spacer, so they
        // always end the visible content.
        extra?.invoke(this)
        // A fixed 120 dp gap closes the list after every other item.
        item { Spacer(Modifier.height(120.dp)) }
    }
}
