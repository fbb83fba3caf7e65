/*
 * Turns a chosen action string into a shared state value that pairs it with the session it came
 * from, for Compose readers to act on.
 */
package de.beltevia.media.ui

import androidx.compose.runtime.MutableState
import de.beltevia.media.api.PlaySession

internal class CommandActionHandler(
    private val session: PlaySession,
    private val commandState: MutableState<Pair<PlaySession, String>?>,
) : (String) -> Unit {
    override fun invoke(action: String) {
        // Each call replaces any earlier pair held in the state.
        commandState.value = session to action
    }
}
