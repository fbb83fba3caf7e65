package de.beltevia.media.ui

import androidx.compose.runtime.MutableState
import de.beltevia.media.AppState
import de.beltevia.media.api.AppRelease

private suspend fun checkForUpdate(
    app: AppState,
    updateText: MutableState<String>,
    found: MutableState<AppRelease?>,
) {
    // Shown while checkUpdate suspends.
    updateText.value = "Suche …"
    val rel = app.checkUpdate()
    updateText.value = if (rel == null) "Die App ist aktuell." else "Version ${rel.versionName} verfügbar."
    // A null result also clears any release found earlier.
    found.value = rel
}
