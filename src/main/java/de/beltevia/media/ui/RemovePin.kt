/*
 * Clears the current user's switch PIN by sending a PUT with a null PIN, then reports the outcome
 * through infoState as a German status text or the exception's message.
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

internal suspend fun resetSwitchPin(app: AppState, infoState: MutableState<String?>) {
    var info: String?
    try {
        val resp = app.api.send(HttpMethod.Put, "/api/auth/me/switch-pin") {
            contentType(ContentType.Application.Json)
            setBody(SwitchPinIn(null))
        }
        // A non-success status is thrown as ApiException and caught below, so its message becomes
        // the info text like any other failure.
        if (!resp.status.isSuccess()) throw ApiException(resp.status.value, app.api.errorText(resp))
        val u = app.me
        app.me = u?.copy(hasSwitchPin = false)
        info = "PIN entfernt."
    } catch (e: Exception) {
        info = e.message
    }
    infoState.value = info
}
