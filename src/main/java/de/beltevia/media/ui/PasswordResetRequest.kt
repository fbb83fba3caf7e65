package de.beltevia.media.ui

import androidx.compose.runtime.MutableState

import de.beltevia.media.AppState
import de.beltevia.media.api.ApiException
import de.beltevia.media.api.EmailIn

import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess

import java.util.concurrent.CancellationException

/**
 * Fordert einen Passwort-Zurücksetz-Link per E-Mail an.
 *
 * Bei Erfolg wird ein Hinweis gesetzt, der nicht verrät, ob es zu der E-Mail ein
 * Konto gibt. Das neue Passwort wird nicht in der App, sondern im Browser gesetzt.
 */
suspend fun requestPasswordReset(
    app: AppState,
    email: MutableState<String>,
    hint: MutableState<String?>,
) {
    // Stray whitespace from the input would otherwise be sent with the address.
    val mail = email.value.trim()
    val resp = try {
        app.api.http.post(app.api.baseUrl + "/api/auth/password-reset/request") {
            contentType(ContentType.Application.Json)
            setBody(EmailIn(mail))
        }
    } catch (e: Exception) {
        // Rethrown so cancellation isn't reported as a connection failure.
        if (e is CancellationException) throw e
        // Status 0 marks that no HTTP response arrived.
        throw ApiException(0, "Keine Verbindung zum Server.")
    }
    // Any non-2xx status throws, so the hint is only set after success.
    if (!resp.status.isSuccess()) {
        throw ApiException(resp.status.value, app.api.errorText(resp))
    }
    hint.value =
        "Wenn es das Konto gibt, kommt gleich eine Mail mit einem Link. " +
            "Das neue Passwort setzt du dann im Browser – mit dem Code aus deiner Authenticator-App."
}
