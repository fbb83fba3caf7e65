package de.beltevia.media.ui

import de.beltevia.media.AppState
import de.beltevia.media.Screen
import de.beltevia.media.api.Library

internal class OpenLibraryAction(private val app: AppState, private val lib: Library) : () -> Unit {
    override fun invoke() {
        // The library's name travels with its id into the screen.
        // Each call pushes another Library screen for the captured lib.
        app.nav.push(Screen.Library(lib.id, lib.name))
    }
}
