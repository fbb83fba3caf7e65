package de.beltevia.media.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import de.beltevia.media.AppState
import de.beltevia.media.api.ApiException
import de.beltevia.media.api.LoginResponse
import kotlinx.coroutines.launch

/**
 * The order of entries is not used. Transitions are set explicitly in handle, loginEmail and back.
 */
private enum class Step { EMAIL, PASSWORD, CODE, SETUP, NEW_PASSWORD }

@Composable
private fun CodeField(value: String, onChange: (String) -> Unit, onDone: () -> Unit) {
    OutlinedTextField(
        value = value,
        onValueChange = onChange,
        modifier = Modifier.fillMaxWidth(),
        textStyle = MaterialTheme.typography.headlineSmall,
        label = { Text("Code") },
        singleLine = true,
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword, imeAction = ImeAction.Done),
        keyboardActions = KeyboardActions(onDone = { onDone() }),
    )
}

@Composable
fun LoginScreen(app: AppState, onLoggedIn: () -> Unit) {
    val scope = rememberCoroutineScope()
    var step by remember { mutableStateOf(Step.EMAIL) }
    // Prefilled from the address saved after the last successful login.
    var email by remember { mutableStateOf(app.store.get("last_email", "")) }
    var password by remember { mutableStateOf("") }
    var code by remember { mutableStateOf("") }
    var method by remember { mutableStateOf("") }
    var newPassword by remember { mutableStateOf("") }
    // A local copy. It only reaches app.api when "Server speichern" is pressed.
    var server by remember { mutableStateOf(app.api.server) }
    var showServer by remember { mutableStateOf(false) }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    var hint by remember { mutableStateOf("") }
    var setup by remember { mutableStateOf<LoginResponse?>(null) }
    var changeToken by remember { mutableStateOf<String?>(null) }

    // Sets busy and clears the previous error before launching, so a validation message set inside
    // the block survives. ApiException messages are shown as they are, and any other exception
    // gets a prefix. The finally block clears busy, including when the block returns without a
    // server call.
    fun run(block: suspend () -> Unit) {
        busy = true
        error = null
        scope.launch {
            try {
                block()
            } catch (e: ApiException) {
                error = e.message
            } catch (e: Exception) {
                error = "Unerwarteter Fehler: ${e.message}"
            } finally {
                busy = false
            }
        }
    }

    // Maps the server status to the next step. Any status other than "ok" leaves the session
    // untouched. An unknown status keeps the current step and shows the raw status in the error.
    fun handle(r: LoginResponse) {
        when (r.status) {
            "password_change_required" -> {
                changeToken = r.changeToken
                step = Step.NEW_PASSWORD
            }
            "totp_required" -> {
                // The code is reset on entering CODE or SETUP so an earlier entry is not submitted
                // again.
                step = Step.CODE
                code = ""
            }
            "totp_setup" -> {
                setup = r
                step = Step.SETUP
                code = ""
            }
            "ok" -> {
                // Every call to handle runs inside run, so a null token makes !! throw there and
                // shows the generic error instead of logging in. The session is started before
                // onLoggedIn hands control away.
                app.api.startSession(r.accessToken!!, r.refreshToken!!)
                // Stored only after a successful login, so the prefill below never holds an
                // address that failed.
                app.store["last_email"] = email.trim()
                onLoggedIn()
            }
            else -> error = "Unbekannte Antwort des Servers (${r.status})."
        }
    }

    // Validation is only "non-empty and contains @". The server decides the rest. An authType of
    // "password" leads to PASSWORD, and every other value, including an unknown one, leads to
    // CODE.
    fun loginEmail() = run {
        val e = email.trim()
        if (e.isEmpty() || !e.contains("@")) {
            error = "Bitte eine gültige E-Mail-Adresse eingeben."
        } else {
            val res = app.api.checkEmail(e)
            hint = authTypeHint(res.authType, res.hasTotp)
            step = if (res.authType == "password") Step.PASSWORD else Step.CODE
        }
    }

    fun loginPassword() = run {
        if (password.isEmpty()) error = "Bitte das Passwort eingeben."
        else handle(app.api.login(email.trim(), password, method.ifBlank { null }))
    }

    fun loginCode() = run {
        handle(app.api.loginCode(email.trim(), code.trim(), method.ifBlank { null }))
    }

    fun confirmSetup() = run {
        // Does nothing unless a totp_setup response was recorded.
        val s = setup ?: return@run
        // Prefers the token from a password_change_required response and falls back to the one in
        // the setup response. An empty string is sent if neither exists.
        handle(app.api.totpConfirm(changeToken.orEmpty().ifBlank { s.changeToken ?: "" }, code.trim()))
    }

    fun changePassword() = run {
        // Same token fallback as confirmSetup, in the same order.
        val token = changeToken.orEmpty().ifBlank { setup?.changeToken ?: "" }
        handle(app.api.changePassword(token, password, newPassword))
    }

    // CODE returns to PASSWORD only when a method is set. Leaving NEW_PASSWORD or SETUP also
    // clears the typed password.
    fun back() {
        error = null
        step = when (step) {
            Step.CODE -> if (method.isNotEmpty()) Step.PASSWORD else Step.EMAIL
            Step.NEW_PASSWORD, Step.SETUP -> Step.EMAIL.also { password = "" }
            else -> Step.EMAIL
        }
    }

    Column(
        Modifier.fillMaxSize().padding(24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text("Lumora Media", style = MaterialTheme.typography.headlineMedium, color = MaterialTheme.colorScheme.primary)
        Spacer(Modifier.height(4.dp))
        Text(
            "Zugang zu deiner Plattform",
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        Spacer(Modifier.height(28.dp))

        val focus = androidx.compose.ui.platform.LocalFocusManager.current
        when (step) {
            Step.EMAIL -> {
                OutlinedTextField(
                    email, { email = it },
                    Modifier.fillMaxWidth(),
                    label = { Text("E-Mail-Adresse") },
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email, imeAction = ImeAction.Go),
                    keyboardActions = KeyboardActions(onGo = { loginEmail() }),
                )
                Spacer(Modifier.height(16.dp))
                Button(onClick = { loginEmail() }, enabled = !busy, modifier = Modifier.fillMaxWidth()) {
                    Text(if (busy) "Prüfe…" else "Weiter")
                }
            }

            Step.PASSWORD -> {
                Text(email, color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelMedium)
                Spacer(Modifier.height(10.dp))
                // Remembered inside this branch, so visibility resets to hidden whenever the
                // PASSWORD step is left and reentered.
                var visible by remember { mutableStateOf(false) }
                OutlinedTextField(
                    password, { password = it },
                    Modifier.fillMaxWidth(),
                    label = { Text("Passwort") },
                    singleLine = true,
                    visualTransformation = if (visible) VisualTransformation.None else PasswordVisualTransformation(),
                    trailingIcon = {
                        TextButton(onClick = { visible = !visible }) { Text(if (visible) "Verbergen" else "Anzeigen") }
                    },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password, imeAction = ImeAction.Go),
                    keyboardActions = KeyboardActions(onGo = { loginPassword() }),
                )
                Spacer(Modifier.height(16.dp))
                Button(onClick = { loginPassword() }, enabled = !busy, modifier = Modifier.fillMaxWidth()) {
                    Text(if (busy) "Melde an…" else "Anmelden")
                }
                TextButton(onClick = { back() }, modifier = Modifier.fillMaxWidth()) { Text("Zurück") }
            }

            Step.CODE -> {
                // The hint from the email check replaces the default text. A blank hint falls back
                // to it.
                Text(hint.ifBlank { "Bitte den 6-stelligen Code aus deiner Authentifizierungs-App eingeben." },
                    color = MaterialTheme.colorScheme.onSurfaceVariant)
                Spacer(Modifier.height(12.dp))
                CodeField(code, { code = it }) { loginCode() }
                Spacer(Modifier.height(16.dp))
                Button(onClick = { loginCode() }, enabled = !busy, modifier = Modifier.fillMaxWidth()) {
                    Text(if (busy) "Prüfe…" else "Anmelden")
                }
                // The back button only appears once a method is set or something has been typed.
                if (method.isNotEmpty() || code.isNotEmpty()) {
                    TextButton(onClick = { back() }, modifier = Modifier.fillMaxWidth()) { Text("Zurück") }
                }
            }

            Step.SETUP -> {
                // SETUP is only entered from handle right after setup is assigned, so it is
                // non-null here.
                val s = setup!!
                // Starts true when there is no manual key. Both conditions below also require a
                // key, so in that case neither the button nor the key is shown. With a key, it
                // starts hidden behind the button.
                var manual by remember { mutableStateOf(s.manualKey.isNullOrEmpty()) }
                Text(
                    "Bitte richte die Zwei-Faktor-Authentifizierung ein. Scanne dazu den QR-Code mit deiner Authentifizierungs-App (z. B. Google Authenticator oder Authy).",
                    style = MaterialTheme.typography.bodyMedium,
                )
                Spacer(Modifier.height(16.dp))
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Center) {
                    QrCode(s.qrUri.orEmpty(), size = 220.dp)
                }
                Spacer(Modifier.height(12.dp))
                if (!manual && !s.manualKey.isNullOrEmpty()) {
                    TextButton(onClick = { manual = true }, modifier = Modifier.fillMaxWidth()) {
                        Text("Code manuell eingeben")
                    }
                }
                if (manual && !s.manualKey.isNullOrEmpty()) {
                    Text(
                        "Schlüssel: ${s.manualKey}",
                        style = MaterialTheme.typography.labelMedium,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
                Spacer(Modifier.height(12.dp))
                Text(
                    "Gib den 6-stelligen Code ein, den die App anzeigt, um die Einrichtung abzuschließen.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                Spacer(Modifier.height(8.dp))
                CodeField(code, { code = it }) { confirmSetup() }
                Spacer(Modifier.height(16.dp))
                Button(onClick = { confirmSetup() }, enabled = !busy, modifier = Modifier.fillMaxWidth()) {
                    Text(if (busy) "Prüfe…" else "Einrichtung abschließen")
                }
                TextButton(onClick = { back() }, modifier = Modifier.fillMaxWidth()) { Text("Zurück") }
            }

            Step.NEW_PASSWORD -> {
                Text(
                    "Dein Passwort ist abgelaufen. Bitte lege jetzt ein neues Passwort fest. " +
                        "Danach erhältst du den 6-stelligen Code aus der Authentifizierungs-App.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                Spacer(Modifier.height(12.dp))
                OutlinedTextField(newPassword, { newPassword = it }, Modifier.fillMaxWidth(),
                    label = { Text("Aktuelles Passwort") }, singleLine = true,
                    visualTransformation = PasswordVisualTransformation(),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password))
                Spacer(Modifier.height(8.dp))
                OutlinedTextField(password, { password = it }, Modifier.fillMaxWidth(),
                    label = { Text("Neues Passwort") }, singleLine = true,
                    visualTransformation = PasswordVisualTransformation(),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password, imeAction = ImeAction.Go),
                    keyboardActions = KeyboardActions(onGo = { changePassword() }))
                Spacer(Modifier.height(16.dp))
                Button(onClick = { changePassword() }, enabled = !busy,
                    modifier = Modifier.fillMaxWidth()) {
                    Text(if (busy) "Setze…" else "Passwort setzen")
                }
                TextButton(onClick = { back() }, modifier = Modifier.fillMaxWidth()) { Text("Zurück") }
            }
        }

        // Error text comes from validation, from a caught exception or from an unknown server
        // status.
        if (error != null) {
            Spacer(Modifier.height(16.dp))
            Text(error!!, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.labelMedium)
        }

        Spacer(Modifier.height(28.dp))
        TextButton(onClick = { showServer = !showServer }) {
            Text(if (showServer) "Einstellungen verbergen" else "Server-Einstellungen…")
        }
        if (showServer) {
            OutlinedTextField(
                server, { server = it },
                Modifier.fillMaxWidth(),
                label = { Text("API-Server") },
                singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri),
            )
            Spacer(Modifier.height(8.dp))
            Button(
                onClick = { app.api.server = server.trim().trimEnd('/') },
                modifier = Modifier.fillMaxWidth(),
            ) { Text("Server speichern") }
        }
        Spacer(Modifier.weight(1f))
        Text(
            "Angemeldet wird mit deinem Lumora-IAM-Konto. Das Passwort wird niemals gespeichert.",
            style = MaterialTheme.typography.labelMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}
