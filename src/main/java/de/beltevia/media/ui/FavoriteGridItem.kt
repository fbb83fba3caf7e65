/*
 * Renders the favorite at a grid index as a poster card, deriving a meta line and series progress
 * from its media type.
 */
package de.beltevia.media.ui

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import de.beltevia.media.AppState
import de.beltevia.media.api.FavoriteVideo

internal class FavoriteGridItem(private val items: List<FavoriteVideo>, private val app: AppState) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope, it: Int) {
        val f = items[it]
        // Example: a series from 2019 with three seasons gives "2019 · 3 Staffeln"; an episode
        // with no season number gives "Title · S? E4".
        val meta = when (f.mediaType) {
            "series" -> listOfNotNull(f.year?.toString(), f.seasonCount?.let { c -> if (c == 1) "1 Staffel" else "$c Staffeln" }).joinToString(" · ")
            "episode" -> listOfNotNull(f.seriesTitle, "S${f.seasonNumber ?: "?"} E${f.episodeNumber ?: "?"}").joinToString(" · ")
            else -> f.year?.toString()
        }
        val counts = if (f.mediaType == "series" && f.episodeCount != null && f.watchedEpisodes != null)
            SeriesCounts(f.watchedEpisodes, f.episodeCount, f.videoId) else null
        // Series never show the watched mark; they get episode counts instead, but only when both
        // counts are known.
        GridPosterCard(f.title, meta, f.posterUrl, watched = f.mediaType != "series" && f.watched, counts = counts,
            onClick = remember(app, f) { OpenFavoriteAction(app, f) })
    }
}
