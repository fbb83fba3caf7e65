package de.beltevia.media.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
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
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import de.beltevia.media.AppState
import de.beltevia.media.Background
import de.beltevia.media.Session
import de.beltevia.media.textMuted
import de.beltevia.media.copyToClipboard
import de.beltevia.media.openExternalUrl
import de.beltevia.media.savedAccounts
import de.beltevia.media.api.AuthResponse
import de.beltevia.media.api.LoginResponse

import kotlin.io.encoding.Base64
import kotlin.io.encoding.ExperimentalEncodingApi

import kotlinx.coroutines.launch

import org.jetbrains.compose.resources.decodeToImageBitmap

/**
 * The screen moves from CREDENTIALS to CODE or SETUP, and to NEW_PASSWORD whenever a password
 * change is required.
 */
enum class Step { CREDENTIALS, CODE, SETUP, NEW_PASSWORD }

@OptIn(ExperimentalEncodingApi::class)
@Composable
fun LoginScreen(app: AppState, onLoggedIn: () -> Unit) {
    val scope = rememberCoroutineScope()
    var step by remember { mutableStateOf(Step.CREDENTIALS) }
    // This is prefilled from the address that finishLogin saved after the last successful login.
    var email by remember { mutableStateOf(app.store.get("last_email") ?: "") }
    var password by remember { mutableStateOf("") }
    var code by remember { mutableStateOf("") }
    // The value is sent as the method in verifyCode.
    var method by remember { mutableStateOf("totp") }            // totp | email | recovery
    var newPassword by remember { mutableStateOf("") }
    // Edits here reach the API only when submitCredentials runs.
    var server by remember { mutableStateOf(app.api.baseUrl) }
    var showServer by remember { mutableStateOf(false) }
    var busy by remember { mutableStateOf(false) }
    // This starts with the session-ended message, so the reason for a forced logout shows when the
    // screen opens.
    var error by remember { mutableStateOf(app.api.sessionEnded.value) }
    var hint by remember { mutableStateOf<String?>(null) }
    var setup by remember { mutableStateOf<LoginResponse?>(null) }
    var changeToken by remember { mutableStateOf<String?>(null) }

    // Schließt die Anmeldung ab oder verlangt zuerst ein neues Passwort.
    fun finishLogin(auth: AuthResponse) {
        // A required password change needs both the flag and a change token. It takes priority
        // over any session token in the same response.
        if (auth.mustChangePassword == true && auth.changeToken != null) {
            changeToken = auth.changeToken
            step = Step.NEW_PASSWORD
            return
        }
        val token = auth.token
        // Without a token or a change request, the user stays on the current step and sees an
        // error.
        if (token == null) { error = "Anmeldung nicht abgeschlossen"; return }
        val session = Session(
            token = token, email = auth.user?.email ?: email,
            isAdmin = auth.user?.isAdmin == true, nickname = auth.user?.nickname,
        )
        app.login(session)
        app.store.set("last_email", email)
        // This records app.api.baseUrl, which submitCredentials set from the server field.
        app.noteAccount(email = email, baseUrl = app.api.baseUrl, avatarKey = auth.user?.avatar)
        onLoggedIn()
    }

    fun submitCredentials() {
        scope.launch {
            busy = true
            error = null
            hint = null
            // The server field is applied before the request, so login goes to the chosen address.
            // It stays set even when login fails.
            app.api.baseUrl = server.trim()
            runCatching { app.api.login(email.trim(), password) }
                .onSuccess { r ->
                    val auth = r.auth
                    when {
                        // A setup token is checked before auth, so a setup response wins even if
                        // auth is also set. The code is cleared so leftover digits aren't carried
                        // into the setup step.
                        r.setupToken != null -> { setup = r; code = ""; step = Step.SETUP }
                        auth != null -> finishLogin(auth)
                        else -> { code = ""; step = Step.CODE }
                    }
                }
                .onFailure { error = it.message ?: "Anmeldung fehlgeschlagen" }
            // busy is cleared after success and failure alike, which re-enables the buttons.
            busy = false
        }
    }

    fun submitCode() {
        scope.launch {
            busy = true
            error = null
            // Email and password are sent again with every code, so password has to stay in state
            // until verification succeeds.
            runCatching { app.api.verifyCode(email = email.trim(), password = password, code = code.trim(), method = method) }
                .onSuccess { setup = null; finishLogin(it) }
                .onFailure { error = it.message ?: "Code ungültig" }
            busy = false
        }
    }

    fun sendEmailCode() {
        scope.launch {
            busy = true
            error = null
            runCatching { app.api.sendEmailCode(email = email.trim(), password = password) }
                .onSuccess { method = "email"; code = ""; hint = "Code wurde per E-Mail gesendet." }
                .onFailure { error = it.message ?: "Senden fehlgeschlagen" }
            busy = false
        }
    }

    fun submitSetup() {
        // Without setup data, this returns before any request is made.
        val s = setup ?: return
        scope.launch {
            busy = true
            error = null
            hint = null
            runCatching { app.api.setupVerify(setupToken = s.setupToken, code = code.trim(), email = email, password = password) }
                .onSuccess { setup = null; finishLogin(it) }
                .onFailure { error = it.message ?: "Einrichtung fehlgeschlagen" }
            busy = false
        }
    }

    fun submitNewPassword() {
        val token = changeToken ?: return
        scope.launch {
            busy = true
            error = null
            runCatching { app.api.changePassword(changeToken = token, newPassword = newPassword) }
                .onSuccess {
                    // The old password is cleared, and the user has to sign in again with the new
                    // one.
                    password = ""
                    step = Step.CREDENTIALS
                    hint = "Passwort geändert. Bitte mit dem neuen Passwort anmelden."
                }
                .onFailure { error = it.message ?: "Passwort konnte nicht gesetzt werden" }
            busy = false
        }
    }

    // imePadding keeps the form above the on-screen keyboard. The column is capped at 420 dp on
    // wide screens and scrolls when the content is too tall.
    Box(Modifier.fillMaxSize().background(Background).imePadding(), contentAlignment = Alignment.Center) {
        Column(
            modifier = Modifier
                .widthIn(max = 420.dp)
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // Logo über dem Anmeldeformular.
            BrandLogo(Modifier.fillMaxWidth().heightIn(max = 140.dp), "login_logo", 28.sp)
            Spacer(Modifier.height(8.dp))

            // A hint stays visible across step changes until a later action clears it.
            hint?.let { Text(it, color = textMuted) }

            when (step) {
                Step.CREDENTIALS -> {
                    Text("Anmelden", style = MaterialTheme.typography.headlineMedium, fontWeight = FontWeight.Bold)
                    OutlinedTextField(
                        value = email, onValueChange = { email = it },
                        label = { Text("E-Mail") }, singleLine = true, modifier = Modifier.fillMaxWidth(),
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email, imeAction = ImeAction.Next),
                    )
                    PasswordField(
                        password, { password = it }, "Passwort",
                        keyboard = KeyboardOptions(keyboardType = KeyboardType.Password, imeAction = ImeAction.Go),
                        keyboardActions = KeyboardActions(onGo = {
                            if (!busy) submitCredentials()
                        }),
                    )
                    Button(
                        onClick = { submitCredentials() },
                        enabled = !busy && email.isNotBlank() && password.isNotBlank(),
                        modifier = Modifier.fillMaxWidth().height(50.dp),
                    ) { Text("Weiter") }
                    TextButton(onClick = {
                        if (email.isBlank()) {
                            error = "Bitte zuerst die E-Mail-Adresse eingeben."
                        } else scope.launch {
                            busy = true
                            error = null
                            runCatching { app.api.requestPasswordReset(email.trim()) }
                                .onSuccess { hint = "Falls das Konto existiert, wurde eine E-Mail zum Zurücksetzen gesendet." }
                                .onFailure { error = it.message ?: "Anfrage fehlgeschlagen" }
                            busy = false
                        }
                    }) { Text("Passwort vergessen?") }
                    // Saved accounts are offered only on the credentials step.
                    if (app.savedAccounts.isNotEmpty()) {
                        Text("Oder wechseln zu", color = textMuted, style = MaterialTheme.typography.labelMedium)
                        SavedAccountList(app)
                    }
                    TextButton(onClick = { showServer = !showServer }) {
                        Text(if (showServer) "Server ausblenden" else "Andere Adresse / Server ändern")
                    }
                    if (showServer) {
                        OutlinedTextField(value = server, onValueChange = { server = it }, label = { Text("Server-Adresse") },
                            singleLine = true, modifier = Modifier.fillMaxWidth(),
                            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri))
                    }
                }

                Step.CODE -> {
                    Text("Code eingeben", style = MaterialTheme.typography.headlineMedium, fontWeight = FontWeight.Bold)
                    Text(
                        when (method) {
                            "email" -> "Den 6-stelligen Code aus der E-Mail eingeben."
                            "recovery" -> "Einen deiner Wiederherstellungscodes eingeben (z. B. ABCD-EFGH-JKLM). Jeder gilt nur einmal."
                            else -> "Den 6-stelligen Code aus deiner Authenticator-App eingeben."
                        },
                        color = textMuted,
                    )
                    // Recovery codes count only letters and digits, so "ABCD-EFGH-JKLM" gives 12
                    // and the dashes don't matter. The other methods need exactly six characters,
                    // and CodeField only lets digits through.
                    val ready = if (method == "recovery") code.count { it.isLetterOrDigit() } == 12 else code.length == 6
                    if (method == "recovery") {
                        OutlinedTextField(
                            value = code, onValueChange = { code = it },
                            label = { Text("Wiederherstellungscode") }, singleLine = true, modifier = Modifier.fillMaxWidth(),
                            keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Characters, imeAction = ImeAction.Done),
                            keyboardActions = KeyboardActions(onDone = {
                                if (ready && !busy) submitCode()
                            }),
                        )
                    } else {
                        // Entering the sixth digit submits right away, without pressing the
                        // button.
                        CodeField(code, { code = it }, {
                            if (!busy) submitCode()
                        })
                    }
                    Button(
                        onClick = { submitCode() },
                        enabled = !busy && ready,
                        modifier = Modifier.fillMaxWidth().height(50.dp),
                    ) { Text("Bestätigen") }
                    // Switching method clears the code because each method expects a different
                    // format.
                    if (method != "totp") {
                        TextButton(onClick = { method = "totp"; code = ""; hint = null }) { Text("Stattdessen Authenticator-App") }
                    }
                    TextButton(
                        onClick = { sendEmailCode() },
                        enabled = !busy,
                    ) { Text(if (method == "email") "Code per E-Mail erneut senden" else "Stattdessen Code per E-Mail") }
                    if (method != "recovery") {
                        TextButton(onClick = { method = "recovery"; code = ""; hint = null }) { Text("Wiederherstellungscode verwenden") }
                    }
                    // Going back resets the method to the authenticator app for the next attempt.
                    TextButton(onClick = { step = Step.CREDENTIALS; hint = null; method = "totp" }) { Text("Zurück") }
                }

                Step.SETUP -> {
                    // Step.SETUP is set only in submitCredentials, in the same branch that assigns
                    // setup.
                    val s = setup!!
                    Text("Zwei-Faktor-Anmeldung einrichten", style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
                    Text(
                        "Velmora braucht einen Code aus einer Authenticator-App " +
                            "(z. B. Google Authenticator, Aegis). Auf einem anderen Gerät den QR-Code scannen – " +
                            "oder hier direkt in der App öffnen bzw. den Schlüssel eintragen.",
                        color = textMuted,
                    )
                    s.qrCodePngBase64?.let { b64 ->
                        val image = remember(b64) {
                            // remember is keyed on the Base64 string, so decoding runs once per QR
                            // code. If decoding fails, the result is null and no image is shown.
                            runCatching { Base64.Default.decode(b64).decodeToImageBitmap() }.getOrNull()
                        }
                        if (image != null) {
                            Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                                Image(
                                    bitmap = image, contentDescription = "QR-Code",
                                    modifier = Modifier.size(200.dp).background(Color.White).padding(8.dp),
                                )
                            }
                        }
                    }
                    s.provisioningUri?.let { uri ->
                        NOutlinedButton(onClick = { openExternalUrl(uri) }, modifier = Modifier.fillMaxWidth()) {
                            Text("Eintrag in Authenticator-App hinzufügen (dieses Gerät)")
                        }
                    }
                    s.secret?.let { secret ->
                        Text("Schlüssel: " + secret.chunked(4).joinToString(" "), style = MaterialTheme.typography.bodyMedium)
                        TextButton(onClick = { copyToClipboard(secret) }) { Text("Schlüssel kopieren") }
                    }
                    CodeField(code, { code = it }, {
                        if (!busy) submitSetup()
                    })
                    Button(
                        onClick = { submitSetup() },
                        enabled = !busy && code.length == 6,
                        modifier = Modifier.fillMaxWidth().height(50.dp),
                    ) { Text("Einrichtung abschließen") }
                }

                Step.NEW_PASSWORD -> {
                    Text("Neues Passwort", style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
                    Text(
                        "Dein Passwort entspricht nicht mehr der Regel. Neues Passwort: mindestens 8 Zeichen " +
                            "mit Großbuchstabe, Zahl und Sonderzeichen.",
                        color = textMuted,
                    )
                    PasswordField(newPassword, { newPassword = it }, "Neues Passwort")
                    Button(
                        onClick = { submitNewPassword() },
                        enabled = !busy && newPassword.length >= 8,
                        modifier = Modifier.fillMaxWidth().height(50.dp),
                    ) { Text("Passwort setzen") }
                }
            }

            if (busy) Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
            error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        }
    }
}

@Composable
private fun CodeField(value: String, onChange: (String) -> Unit, onComplete: () -> Unit) {
    val focus = remember { FocusRequester() }
    androidx.compose.foundation.text.BasicTextField(
        value = value,
        onValueChange = { v -> onChange(v.filter { it.isDigit() }.take(6).also { c -> if (c.length == 6) onComplete() }) },
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword, imeAction = ImeAction.Done),
        modifier = Modifier.fillMaxWidth().focusRequester(focus),
        decorationBox = {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                // Six tiles match the six-character limit in onValueChange. Tile i shows character
                // i or stays empty.
                repeat(6) { i ->
                    val c = value.getOrNull(i)?.toString() ?: ""
                    // Ziffer mittig in der Kachel mit fester Höhe.
                    Box(modifier = Modifier.weight(1f).height(52.dp).border(1.dp, Color(0xFF303236), RoundedCornerShape(10.dp)),
                        contentAlignment = Alignment.Center) {
                        Text(c, style = MaterialTheme.typography.headlineSmall, maxLines = 1)
                    }
                }
            }
        },
    )
}
