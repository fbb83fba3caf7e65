package de.beltevia.media.ui

import de.beltevia.media.AppState
import de.beltevia.media.Screen
import de.beltevia.media.api.PersonEpisode

/** Öffnet die Folge einer Person (Gastauftritt). */
internal class PersonScreenEpisodeClick(
    private val app: AppState, private val episode: PersonEpisode
) : () -> Unit {
    override fun invoke() {
        app.nav.push(Screen.Episode(episode.id))
    }
}
