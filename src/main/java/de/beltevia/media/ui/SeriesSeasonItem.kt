/*
 * Renders one season card in a series' lazy season list. It looks up the season by index and
 * derives a title, a meta line and a watched flag from it. A click pushes the season screen onto
 * the app navigation.
 */
package de.beltevia.media.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import de.beltevia.media.AppState
import de.beltevia.media.Screen
import de.beltevia.media.api.SeasonBrief
import de.beltevia.media.api.Series

/** Staffel-Karte für die Staffel-Liste einer Serie. */
internal class SeriesSeasonItem(
    private val items: List<SeasonBrief>,
    private val series: Series,
    private val app: AppState,
) {
    @Composable operator fun invoke(scope: LazyItemScope, it: Int) {
        val se = items[it]
        // A season counts as watched only with at least one episode. For example, 10 of 10 watched
        // gives true, while 0 episodes always gives false.
        val watched = se.episodeCount > 0 && se.watchedCount >= se.episodeCount
        PosterCard(
            title = se.name ?: if (se.number == 0) "Specials" else "Staffel ${se.number}",
            meta = listOfNotNull(se.year?.toString(), "${se.episodeCount} Folgen").joinToString(" · "),
            posterUrl = se.posterUrl,
            watched = watched,
            menu = MenuTarget(
                "season", se.id, "${series.title} · ${se.name ?: if (se.number == 0) "Specials" else "Staffel ${se.number}"}",
                seriesId = series.id, seriesTitle = series.title, seasonNumber = se.number,
                watched = watched,
            ),
            onClick = { app.nav.push(Screen.Season(series.id, se.number)) },
        )
    }
}
