package de.beltevia.media.ui

import androidx.compose.runtime.MutableState

/** Mark [s] as the suggestion being edited. */
internal class SuggestionEditAction(
    private val s: Suggestion,
    private val editing: MutableState<Suggestion?>,
) : () -> Unit {
    override fun invoke() {
        // This only records the choice; no request is sent here.
        editing.value = s
    }
}
