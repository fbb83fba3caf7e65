package de.beltevia.media.ui

import androidx.compose.runtime.MutableState

/** Store the given value as the zoom target. */
internal class SuggestionZoomAction(
    private val zoom: MutableState<String?>,
) : (String) -> Unit {
    override fun invoke(it: String) {
        // The value is stored as given, with no check or request.
        zoom.value = it
    }
}
