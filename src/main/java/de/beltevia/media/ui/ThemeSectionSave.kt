/*
 * Saves a theme id as a user preference, restoring the previous theme's accent colour and setting
 * an error message if anything fails.
 */
package de.beltevia.media.ui

import androidx.compose.runtime.MutableState

import de.beltevia.media.AppState
import de.beltevia.media.ThemeState
import de.beltevia.media.api.ApiException
import de.beltevia.media.api.Me
import de.beltevia.media.api.PreferencesIn
import de.beltevia.media.themeColor

import io.ktor.client.call.body
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import io.ktor.http.isSuccess

internal suspend fun applyTheme(state: AppState, id: String, before: String?, error: MutableState<String?>) {
    try {
        val r = (state.api.send(HttpMethod.Put, "/api/auth/me/preferences") {
            contentType(ContentType.Application.Json)
            setBody(PreferencesIn(theme = id))
        })
        if (r.status.isSuccess()) {
            // On success the returned profile replaces state.me and any earlier error is cleared.
            state.me = r.body<Me>(); error.value = null
        } else throw ApiException(r.status.value, state.api.errorText(r))
    } catch (e: Exception) {
        // Covers the ApiException above and any send or parse error; a fixed message is used when
        // the exception has none.
        ThemeState.accent = themeColor(before); error.value = e.message ?: "Konnte nicht gespeichert werden."
    }
}
