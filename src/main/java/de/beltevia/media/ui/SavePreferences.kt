package de.beltevia.media.ui

import androidx.compose.runtime.MutableState
import de.beltevia.media.AppState
import de.beltevia.media.api.ApiException
import de.beltevia.media.api.Me
import de.beltevia.media.api.PreferencesIn
import io.ktor.client.call.body
import io.ktor.http.HttpMethod
import io.ktor.http.isSuccess

private suspend fun savePreferences(
    app: AppState,
    v: Boolean,
    skipWatched: MutableState<Boolean>,
    prefError: MutableState<String?>,
) {
    try {
        val api = app.api
        val r = api.send(HttpMethod.Put, "/api/auth/me/preferences", SkipWatchedPreferencesBody(PreferencesIn(v)))
        // A failed status becomes ApiException, so it reaches the same revert path as thrown
        // errors.
        if (!r.status.isSuccess()) throw ApiException(r.status.value, api.errorText(r))
        // Me is replaced only after a successful save.
        app.me = r.body<Me>()
    } catch (e: Exception) {
        // Revert the toggle when saving fails
        skipWatched.value = !v
        prefError.value = e.message ?: "Konnte nicht gespeichert werden."
    }
}
