package de.beltevia.media.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import de.beltevia.media.AppState
import de.beltevia.media.accentAmberLight
import de.beltevia.media.textLight
import de.beltevia.media.textMuted
import de.beltevia.media.api.ApiException
import de.beltevia.media.api.PasswordExpiredRequest
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

@Composable
fun LoginScreen(app: AppState, onLoggedIn: () -> Unit) {
    val email = remember { mutableStateOf(app.rememberedEmail) }
    val password = remember { mutableStateOf("") }
    val code = remember { mutableStateOf("") }
    val method = remember { mutableStateOf("") }
    val step = remember { mutableStateOf(Step.CREDENTIALS) }
    val setupMode = remember { mutableStateOf(false) }
    val changeToken = remember { mutableStateOf<String?>(null) }
    val newPassword = remember { mutableStateOf("") }
    val server = remember { mutableStateOf(app.api.baseUrl) }
    val showServer = remember { mutableStateOf(false) }
    val busy = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf("") }
    val hint = remember { mutableStateOf("") }
    val scope = rememberCoroutineScope()

    // Runs a request in the background, marking the screen busy and showing failures as error text.
    fun run(block: suspend () -> Unit) {
        error.value = ""
        busy.value = true
        scope.launch {
            try {
                block()
            } catch (e: Exception) {
                // Cancellation is rethrown so the launched job ends when the scope is cancelled
                // instead of showing it as an error.
                if (e is CancellationException) throw e
                error.value = e.message.orEmpty()
            } finally { busy.value = false }
        }
    }

    fun submitCredentials() {
        if (busy.value) return
        error.value = ""; hint.value = ""; busy.value = true
        scope.launch {
            try {
                val api = app.usableApi()
                // An empty password field is sent as null, not as an empty string.
                val pw = password.value.takeIf { it.isNotEmpty() }
                if (setupMode.value && pw.isNullOrEmpty()) {
                    api.registerSetup(email.value, pw, null)
                    step.value = Step.PASSWORD; return@launch
                }
                // Only these four outcomes change the screen; any other outcome just clears busy
                // and leaves the step as it is.
                val r = api.login(email.value, pw, null)
                when (r.outcome) {
                    "ok" -> { app.rememberedEmail = email.value; onLoggedIn() }
                    "passwordExpired" -> { changeToken.value = r.changeToken; step.value = Step.NEW_PASSWORD }
                    "verify2fa" -> {
                        method.value = r.method.orEmpty(); code.value = ""; step.value = Step.CODE
                        if (method.value == "email") hint.value = "Code wurde per E-Mail gesendet."
                    }
                    "setup2fa" -> {
                        // The setup secret is put into the code field so the user can see it; it
                        // bypasses the input filter and already enables the confirm button.
                        method.value = "totp"; setupMode.value = true
                        code.value = r.secret.orEmpty(); step.value = Step.CODE
                        hint.value = "E-Mail bereits registriert (2FA-Einrichtung wird nachgeholt). Trage den Geheimschlüssel in Google Authenticator deinem Haushalt hinzu und gib den 6-stelligen Code ein."
                    }
                }
            } catch (e: ApiException) {
                // For these statuses the server's own message is shown as is; every other status
                // gets the generic text from humanMessage.
                error.value = if (e.code == 423 || e.code == 404 || e.code == 400 || e.code == 409) e.message else e.humanMessage("Anmeldung")
            } catch (e: Exception) {
                if (e is CancellationException) throw e
                error.value = "Konnte nicht verbinden: ${e.message}"
            } finally { busy.value = false }
        }
    }

    fun sendPasswordReset() {
        val address = email.value.trim()
        if (!Regex("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$").matches(address)) {
            error.value = "Für „Passwort vergessen“ zuerst deine E-Mail-Adresse eingeben."
            return
        }
        run {
            app.usableApi().requestPasswordReset(email.value.trim())
            // The same hint is shown whether or not an account exists for the address.
            hint.value = "Falls ein Konto mit dieser E-Mail existiert, wurde ein Reset-Link versendet."
        }
    }

    fun submitCode() {
        // Guards against a double submit from the keyboard action and ignores a blank code.
        if (busy.value || code.value.trim().isEmpty()) return
        error.value = ""; busy.value = true
        scope.launch {
            try {
                val api = app.usableApi()
                // The password from the first step is sent again, so it has to stay in state until
                // this call succeeds.
                if (setupMode.value) api.confirmSetup2FA(email.value, password.value, code.value.trim())
                else api.verify2FA(email.value, password.value, code.value.trim())
                app.rememberedEmail = email.value
                onLoggedIn()
            } catch (e: ApiException) { error.value = e.humanMessage("Anmeldung") }
            catch (e: Exception) {
                if (e is CancellationException) throw e
                error.value = "Konnte nicht verbinden: ${e.message}"
            } finally { busy.value = false }
        }
    }

    fun submitNewPassword() {
        // Unlike the other submits there is no busy check here; only the disabled button prevents
        // a second request.
        run {
            val api = app.api
            // This step is entered only after changeToken is set; if the server sent no token,
            // `!!` throws and run shows that as error text.
            val body = PasswordExpiredRequest(changeToken.value!!, newPassword.value)
            // A transport failure becomes an ApiException with code 0 and a fixed message;
            // cancellation still propagates.
            val response = try {
                api.http.request(api.baseUrl + "/api/auth/password-expired") {
                    this.method = HttpMethod.Post
                    contentType(ContentType.Application.Json)
                    setBody(body)
                }
            } catch (e: Exception) {
                if (e is CancellationException) throw e
                throw ApiException(0, "Keine Verbindung zum Server.")
            }
            // A non-2xx status is raised with the server's error text, which run then shows.
            if (!response.status.isSuccess()) throw ApiException(response.status.value, api.errorText(response))
            // Both password fields are cleared so the next login has to use the new password.
            password.value = ""
            newPassword.value = ""
            step.value = Step.CREDENTIALS
            hint.value = "Passwort geändert. Bitte mit dem neuen Passwort anmelden."
        }
    }

    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(24.dp),
        verticalArrangement = Arrangement.Center,
    ) {
        Text("Heimkino", style = MaterialTheme.typography.headlineSmall, color = textLight)
        Spacer(Modifier.height(4.dp))
        Text(
            when (step.value) {
                Step.CREDENTIALS -> "Abspielgerät anmelden"
                Step.CODE -> "Zwei-Faktor-Bestätigung"
                Step.NEW_PASSWORD -> "Neues Passwort"
            },
            color = textMuted,
        )
        Spacer(Modifier.height(16.dp))

        when (step.value) {
            Step.CREDENTIALS -> {
                OutlinedTextField(email.value, { email.value = it }, label = { Text("E-Mail") }, singleLine = true, modifier = Modifier.fillMaxWidth())
                Spacer(Modifier.height(8.dp))
                OutlinedTextField(password.value, { password.value = it }, label = { Text("Passwort") }, visualTransformation = PasswordVisualTransformation(), keyboardActions = KeyboardActions(onDone = { if (!busy.value) submitCredentials() }), singleLine = true, modifier = Modifier.fillMaxWidth())
                if (setupMode.value) {
                    Spacer(Modifier.height(4.dp))
                    Text("Neues Konto anlegen: Passwort wählen, dann 2FA einrichten.", color = accentAmberLight, style = MaterialTheme.typography.bodySmall)
                }
                Spacer(Modifier.height(16.dp))
                // Shows "…" and stays disabled while a request runs; an email is required, a
                // password is not.
                NapPrimaryButton(onClick = { submitCredentials() }, text = when { busy.value -> "…"; setupMode.value -> "Weiter"; else -> "Anmelden" }, modifier = Modifier.fillMaxWidth(), enabled = email.value.isNotBlank() && !busy.value)
                Spacer(Modifier.height(8.dp))
                NapGhostButton(onClick = { sendPasswordReset() }, text = "Passwort vergessen?", enabled = !busy.value, modifier = Modifier.fillMaxWidth())
                Spacer(Modifier.height(8.dp))
                TextButton(
                    onClick = { showServer.value = !showServer.value },
                    modifier = Modifier.fillMaxWidth(),
                ) {
                    Text(
                        if (showServer.value) "Server ausblenden" else "Server: ${app.api.baseUrl.removePrefix("https://")}",
                        color = textMuted,
                    )
                }
                if (showServer.value) {
                    OutlinedTextField(
                        server.value,
                        { v -> server.value = v },
                        label = { Text("API-Host") },
                        singleLine = true,
                        modifier = Modifier.fillMaxWidth().onKeyEvent { if (it.key == Key.Enter) { app.api.baseUrl = server.value.trim(); true } else false },
                    )
                }
            }
            Step.NEW_PASSWORD -> {
                OutlinedTextField(
                    newPassword.value,
                    { newPassword.value = it },
                    label = { Text("Neues Passwort") },
                    visualTransformation = PasswordVisualTransformation(),
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                )
                Spacer(Modifier.height(16.dp))
                NapPrimaryButton(onClick = { submitNewPassword() }, text = "Passwort ändern", modifier = Modifier.fillMaxWidth(), enabled = newPassword.value.isNotBlank() && !busy.value)
            }
            Step.CODE -> {
                // Read at composition, so the keyboard action uses the value from the last
                // recomposition.
                val ready = code.value.isNotBlank()
                OutlinedTextField(
                    code.value,
                    // Codes are kept upper-case, limited to letters, digits and dashes, at most 14 characters.
                    { v -> code.value = v.uppercase(Locale.ROOT).filter { it.isLetterOrDigit() || it == '-' }.take(14) },
                    label = { Text(if (method.value == "email") "E-Mail-Code" else "Authenticator-Code") },
                    singleLine = true,
                    keyboardActions = KeyboardActions(onDone = { if (ready && !busy.value) submitCode() }),
                    modifier = Modifier.fillMaxWidth(),
                )
                Spacer(Modifier.height(16.dp))
                NapPrimaryButton(onClick = { submitCode() }, text = if (busy.value) "…" else "Bestätigen", modifier = Modifier.fillMaxWidth(), enabled = code.value.isNotBlank() && !busy.value)
                Spacer(Modifier.height(8.dp))
                // Leaving setup mode makes the next submit a plain login; the email and password
                // are kept.
                NapGhostButton(onClick = { step.value = Step.CREDENTIALS; code.value = ""; setupMode.value = false }, text = "Zurück", enabled = true)
            }
        }
        if (error.value.isNotEmpty()) {
            Spacer(Modifier.height(8.dp)); Text(error.value, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
        }
        if (hint.value.isNotEmpty()) {
            Spacer(Modifier.height(8.dp)); Text(hint.value, color = textMuted, style = MaterialTheme.typography.bodySmall)
        }
    }
}
