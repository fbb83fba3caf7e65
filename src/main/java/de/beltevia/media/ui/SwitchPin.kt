/*
 * Saves the PIN held in pinState as the current user's switch PIN via PUT, then reports success or
 * the failure's message through infoState.
 */
package de.beltevia.media.ui

import androidx.compose.runtime.MutableState

import de.beltevia.media.AppState
import de.beltevia.media.SwitchPinIn
import de.beltevia.media.api.ApiException

import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import io.ktor.http.isSuccess

internal suspend fun saveSwitchPin(
    app: AppState,
    pinState: MutableState<String>,
    infoState: MutableState<String?>,
) {
    var info: String?
    try {
        val resp = app.api.send(HttpMethod.Put, "/api/auth/me/switch-pin") {
            contentType(ContentType.Application.Json)
            setBody(SwitchPinIn(pinState.value))
        }
        if (!resp.status.isSuccess()) throw ApiException(resp.status.value, app.api.errorText(resp))
        val u = app.me
        app.me = u?.copy(hasSwitchPin = true)
        // The typed PIN is cleared only after the server accepted it; on any failure it stays in
        // the field for another try.
        pinState.value = ""
        info = "PIN gespeichert."
    } catch (e: Exception) {
        info = e.message
    }
    infoState.value = info
}

