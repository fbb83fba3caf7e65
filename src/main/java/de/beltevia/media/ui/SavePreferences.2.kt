package de.beltevia.media.ui

import androidx.compose.runtime.MutableState
import de.beltevia.media.AppState
import de.beltevia.media.api.ApiException
import de.beltevia.media.api.Me
import de.beltevia.media.api.PreferencesIn
import io.ktor.client.call.body
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.http.HttpMethod
import io.ktor.http.isSuccess

suspend fun savePreferences(
    app: AppState,
    v: Boolean,
    skipIntro: MutableState<Boolean>,
    prefError: MutableState<String>,
) {
    try {
        val response: HttpResponse = app.api.send(HttpMethod.Put, "/api/auth/me/preferences") {
            setBody(PreferencesIn(skipIntro = v))
        }
        // A non-2xx status is thrown so the catch below reverts the toggle and shows the server's
        // error text.
        if (!response.status.isSuccess()) {
            throw ApiException(response.status.value, app.api.errorText(response))
        }
        // A body that fails to parse also lands in the catch, leaving app.me unchanged.
        val me: Me = response.body<Me>()

        app.me = me
    } catch (e: Exception) {
        // Revert the toggle when the preference could not be stored
        skipIntro.value = !v
        prefError.value = e.message ?: "Konnte nicht gespeichert werden."
    }
}
