package de.beltevia.media.ui

import androidx.compose.runtime.MutableState
import de.beltevia.media.AppState
import de.beltevia.media.api.ApiException
import de.beltevia.media.api.LoginRequest
import de.beltevia.media.api.LoginResponse
import io.ktor.client.call.body
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope

// ---- Screen ----

private fun submitCredentialsChecked(
    app: AppState,
    server: MutableState<String>,
    hint: MutableState<String?>,
    email: MutableState<String>,
    password: MutableState<String>,
    onLoggedIn: () -> Unit,
    step: MutableState<Step>,
    code: MutableState<String?>,
    setup: MutableState<LoginResponse?>,
    changeToken: MutableState<String?>,
    error: MutableState<String?>,
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
) {
    loginScreenRun(scope, busy, error) {
        val url = server.value.trim().trimEnd('/')
        if (url != (app.api.baseUrl)) {
            app.api.baseUrl = server.value
        }
        // The server version is checked before any credentials are sent.
        val info = app.api.info()
        // The app only knows API version 1
        if (info.apiVersion > 1) {
            // Only a hint is set; the login still proceeds against the newer server.
            hint.value = "Der Server ist neuer als diese App \u2013 bitte die App aktualisieren."
        }
        val api = app.api
        val body = LoginRequest(email = email.value.trim(), password = password.value)
        val response = try {
            // Reads baseUrl after the possible reassignment above, so the request targets the
            // entered server.
            api.http.request(api.baseUrl + "/api/auth/login") {
                method = HttpMethod.Post
                contentType(ContentType.Application.Json)
                setBody(body)
            }
        } catch (e: Exception) {
            // Coroutine cancellation must propagate unchanged; otherwise the generic handler would
            // report a cancelled login as a connection problem.
            if (e is CancellationException) throw e
            // Any transport failure becomes status 0, since no HTTP response was received.
            throw ApiException(0, "Keine Verbindung zum Server. Adresse pr\u00fcfen.")
        }
        // Non-2xx responses carry their real status and the server's error text; the body is
        // decoded only on success.
        if (!response.status.isSuccess()) {
            throw ApiException(response.status.value, api.errorText(response))
        }
        val r = response.body<LoginResponse>()
        loginScreenHandle(app, onLoggedIn, email, step, code, setup, changeToken, error, r)
    }

}
