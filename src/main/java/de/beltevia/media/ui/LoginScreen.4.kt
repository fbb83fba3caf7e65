package de.beltevia.media.ui

import androidx.compose.runtime.MutableState
import de.beltevia.media.AppState
import de.beltevia.media.api.ApiException
import de.beltevia.media.api.LoginRequest
import de.beltevia.media.api.LoginResponse
import io.ktor.client.call.body
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope

// Sends the login together with the entered code; a successful response is handed on to handleLogin.
private fun submitCode(
    app: AppState,
    email: MutableState<String>,
    password: MutableState<String>,
    code: MutableState<String>,
    method: MutableState<String>,
    onLoggedIn: () -> Unit,
    step: MutableState<Step>,
    setup: MutableState<LoginResponse?>,
    changeToken: MutableState<String>,
    error: MutableState<String>,
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
) = runLogin(scope, busy, error) {
    val api = app.api
    // Email and code are trimmed against stray spaces, but the password is sent as typed, since
    // spaces may belong to it.
    val request = LoginRequest(emailOf(email).trim(), passwordOf(password), codeOf(code).trim(), method = methodOf(method))
    val response: HttpResponse = try {
        api.http.request(api.baseUrl + "/api/auth/login") {
            // `this.` is needed because the `method` parameter would otherwise shadow the request
            // builder's HTTP method.
            this.method = HttpMethod.Post
            contentType(ContentType.Application.Json)
            setBody(request)
        }
    } catch (e: Exception) {
        // Cancellation must pass through; any other failure means the server could not be reached.
        if (e is CancellationException) throw e
        // Status 0 marks that no HTTP response arrived at all.
        throw ApiException(0, "Keine Verbindung zum Server. Adresse prüfen.")
    }
    // Any non-2xx status becomes an ApiException carrying the server's error text, so only
    // successful bodies are decoded.
    if (!response.status.isSuccess()) {
        throw ApiException(response.status.value, api.errorText(response))
    }
    handleLogin(app, onLoggedIn, email, step, code, setup, changeToken, error, response.body<LoginResponse>())
}
