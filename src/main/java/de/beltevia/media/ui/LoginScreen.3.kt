package de.beltevia.media.ui

import androidx.compose.runtime.MutableState
import de.beltevia.media.AppState
import de.beltevia.media.api.ApiException
import de.beltevia.media.api.EmailCodeRequest
import de.beltevia.media.api.LoginResponse
import de.beltevia.media.api.SentResponse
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

private fun submitCredentials(
    email: MutableState<String>,
    error: MutableState<String>,
    app: AppState,
    server: MutableState<String>,
    hint: MutableState<String>,
    password: MutableState<String>,
    onLoggedIn: () -> Unit,
    step: MutableState<Step>,
    code: MutableState<String>,
    setup: MutableState<LoginResponse?>,
    changeToken: MutableState<String?>,
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
) {
    if (!Regex("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$").matches(email.value.trim())) {
        error.value = "Bitte eine gültige E-Mail-Adresse eingeben."
        return
    }
    submitCredentialsChecked(
        app,
        server,
        hint,
        email,
        password,
        onLoggedIn,
        step,
        code,
        setup,
        changeToken,
        error,
        scope,
        busy,
    )
}

private fun sendEmailCode(
    app: AppState,
    email: MutableState<String>,
    password: MutableState<String>,
    method: MutableState<String>,
    code: MutableState<String>,
    hint: MutableState<String>,
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    error: MutableState<String>,
) {
    run(scope, busy, error) {
        val api = app.api
        val response: HttpResponse = try {
            api.http.request(api.baseUrl + "/api/auth/login/email-code") {
                this.method = HttpMethod.Post
                contentType(ContentType.Application.Json)
                setBody(EmailCodeRequest(email.value.trim(), password.value))
            }
        } catch (e: Exception) {
            // Cancellation must propagate; any other failure means the server was unreachable.
            if (e is CancellationException) throw e
            // Status 0 marks a failure with no HTTP response at all.
            throw ApiException(0, "Keine Verbindung zum Server. Adresse prüfen.")
        }
        if (!response.status.isSuccess()) {
            throw ApiException(response.status.value, api.errorText(response))
        }
        // Decoding the body before touching state means a reply that doesn't parse as SentResponse
        // throws and leaves method, code and hint unchanged.
        response.body<SentResponse>()
        method.value = "email"
        // Clears any code typed for an earlier attempt, since it can't match the newly sent one.
        code.value = ""
        hint.value = "Wir haben dir einen Code an ${email.value.trim()} geschickt. Er gilt 10 Minuten."
    }
}
