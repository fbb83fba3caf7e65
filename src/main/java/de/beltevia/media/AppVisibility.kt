package de.beltevia.media

import kotlinx.coroutines.flow.MutableStateFlow

/** Ob die App gerade sichtbar ist. */
object AppVisibility {
    /**
     * Starts as true, so the app counts as visible until told otherwise.
     */
    val visible = MutableStateFlow(true)
}
