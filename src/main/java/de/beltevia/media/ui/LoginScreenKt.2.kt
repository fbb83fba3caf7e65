package de.beltevia.media.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import de.beltevia.media.AppState
import de.beltevia.media.api.ApiException
import de.beltevia.media.api.LoginResponse
import de.beltevia.media.api.TotpSetupRequest
import io.ktor.client.call.body
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import java.util.concurrent.CancellationException

@Composable
fun LoginScreen(app: AppState, onLoggedIn: () -> Unit) {
    val scope = rememberCoroutineScope()
    var email by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var code by remember { mutableStateOf("") }
    var error by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    var step by remember { mutableStateOf(Step.Credentials) }
    var changeToken by remember { mutableStateOf("") }
    var hint by remember { mutableStateOf("") }
    var setup by remember { mutableStateOf<LoginResponse?>(null) }

    fun submitSetup() = run {
        // Without a pending setup response, nothing is sent.
        val s = setup ?: return@run
        val api = app.api
        // Email and code are trimmed but the password is sent as typed; a setup response without a
        // token throws here.
        val body = TotpSetupRequest(s.setupToken!!, email.trim(), password, code.trim())
        // Connection failures become an ApiException; cancellation passes through.
        val response = try {
            api.http.request(api.baseUrl + "/api/auth/totp-setup") {
                method = HttpMethod.Post
                contentType(ContentType.Application.Json)
                setBody(body)
            }
        } catch (e: Exception) {
            // Rethrowing cancellation keeps the composition's coroutine scope able to stop this
            // request; wrapping it as a connection error would break cancellation.
            if (e is CancellationException) throw e
            // Status 0 marks that no HTTP response arrived.
            throw ApiException(0, "Keine Verbindung zum Server. Adresse pr\u00fcfen.")
        }
        if (!response.status.isSuccess()) {
            // Any non-2xx status surfaces the server's error text.
            throw ApiException(response.status.value, api.errorText(response))
        }
        val r: LoginResponse = response.body()
        hint = "Zwei-Faktor-Anmeldung eingerichtet. Bitte jetzt mit dem n\u00e4chsten Code aus der App anmelden."
        handle(r)
    }
}
