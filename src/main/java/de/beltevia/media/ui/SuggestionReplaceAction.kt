package de.beltevia.media.ui

import androidx.compose.runtime.MutableState

/** Overlay the given suggestion under its id. */
internal class SuggestionReplaceAction(
    private val replaced: MutableState<Map<String, Suggestion>>,
) : (Suggestion) -> Unit {
    override fun invoke(it: Suggestion) {
        // An entry with the same id is replaced, and a new map is assigned so observers see the
        // change.
        replaced.value = replaced.value + (it.id to it)
    }
}
