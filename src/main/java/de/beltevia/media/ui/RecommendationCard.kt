package de.beltevia.media.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import de.beltevia.media.AppState
import de.beltevia.media.api.CatalogItem

internal class RecommendationCard(private val app: AppState) {
    @Composable
    operator fun invoke(c: CatalogItem) {
        // The menu is a copy of menu(c) with rateable = true; the click lambda is
        // remembered per app and item.
        PosterCard(
            c.title,
            // Empfehlungsgrund, sonst die Metadaten
            c.reason ?: meta(c),
            c.posterUrl,
            watched = c.watched,
            menu = menu(c).copy(rateable = true),
            counts = seriesCounts(c),
            onClick = remember(app, c) { { app.nav.push(screen(c)) } },
        )
    }
}
