/*
 * Click action that pushes the screen for a favorite's videoId onto app.nav.
 */
package de.beltevia.media.ui

import de.beltevia.media.AppState
import de.beltevia.media.Screen
import de.beltevia.media.api.FavoriteVideo

internal class OpenFavoriteAction(private val app: AppState, private val f: FavoriteVideo) : () -> Unit {
    override fun invoke() {
        // series and episode get their own screens; any other media type opens Movie.
        app.nav.push(when (f.mediaType) {
            "series" -> Screen.Series(f.videoId)
            "episode" -> Screen.Episode(f.videoId)
            else -> Screen.Movie(f.videoId)
        })
    }
}
