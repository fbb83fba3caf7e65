/*
 * Pushes a screen that matches the list video's media type onto the app navigation when invoked.
 */
package de.beltevia.media.ui

import de.beltevia.media.AppState
import de.beltevia.media.Screen
import de.beltevia.media.api.ListVideo

/**
 * Öffnet ein Video-Element aus der Nutzerliste (Serie / Episode / Film).
 */
internal class UserListOpenVideo(
    private val app: AppState,
    private val video: ListVideo,
) : () -> Unit {
    override fun invoke() {
        // Only "series" and "episode" are matched, so any other or unknown mediaType opens the
        // movie screen.
        when (video.mediaType) {
            "series" -> app.nav.push(Screen.Series(video.id))
            "episode" -> app.nav.push(Screen.Episode(video.id))
            else -> app.nav.push(Screen.Movie(video.id))
        }
    }
}
