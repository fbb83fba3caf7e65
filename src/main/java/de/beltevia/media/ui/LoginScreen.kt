/*
 * Drives a multi-step sign-in form in Compose: credentials, a second-factor code, first-time
 * authenticator setup and a forced password change, switched by a Step value. LoginScreen keeps
 * every field in a MutableState holder and passes those holders to top-level request helpers,
 * which post JSON to the server's /api/auth endpoints inside loginScreenRun. loginScreenRun marks
 * the screen busy, clears the error and turns any ApiException or other failure into error text.
 * Every login response goes through loginScreenHandle, which picks the next step from its status
 * or, on "ok", starts the session, stores the email for next time and calls onLoggedIn.
 */
package de.beltevia.media.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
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
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActionScope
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
import androidx.compose.runtime.MutableState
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
import de.beltevia.media.textMuted
import de.beltevia.media.copyToClipboard
import de.beltevia.media.openExternalUrl
import de.beltevia.media.savedAccounts
import de.beltevia.media.api.ApiException
import de.beltevia.media.api.EmailCodeRequest
import de.beltevia.media.api.LoginRequest
import de.beltevia.media.api.LoginResponse
import de.beltevia.media.api.PasswordExpiredRequest
import de.beltevia.media.api.SUPPORTED_API_VERSION
import de.beltevia.media.api.SentResponse
import de.beltevia.media.api.TotpSetupRequest

import io.ktor.client.call.body
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import io.ktor.http.isSuccess

import java.util.Locale
import java.util.concurrent.CancellationException

import kotlin.io.encoding.Base64
import kotlin.io.encoding.ExperimentalEncodingApi

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

import org.jetbrains.compose.resources.decodeToImageBitmap

/**
 * The four screens of the flow; loginScreenHandle moves forward between them from the server's
 * status, while back() and the CODE step's Zurück return to CREDENTIALS.
 */
enum class Step { CREDENTIALS, CODE, SETUP, NEW_PASSWORD }

/**
 * Hosts the whole flow; values live in remembered MutableState objects, not only delegated vars,
 * so the top-level helpers can read and write the same state from coroutines launched on scope.
 */
@OptIn(ExperimentalEncodingApi::class)
@Composable
fun LoginScreen(app: AppState, onLoggedIn: () -> Unit) {
    val scope = rememberCoroutineScope()
    // Each state is read here as a plain var and handed as a whole to the request helpers below.
    val stepState = remember { mutableStateOf(Step.CREDENTIALS) }
    var step by stepState
    // This is prefilled from the address that loginScreenHandle saved after the last successful login.
    val emailState = remember { mutableStateOf(app.rememberedEmail) }
    var email by emailState
    val passwordState = remember { mutableStateOf("") }
    var password by passwordState
    val codeState = remember { mutableStateOf("") }
    var code by codeState
    // The value is sent as the method in submitCode.
    val methodState = remember { mutableStateOf("totp") }            // totp | email | recovery
    var method by methodState
    val newPasswordState = remember { mutableStateOf("") }
    var newPassword by newPasswordState
    // Edits here reach the API when "Server speichern" is pressed or submitCredentials runs.
    val serverState = remember { mutableStateOf(app.api.baseUrl) }
    var server by serverState
    // Only toggles the server field's visibility and is shared with no helper, so a plain
    // delegated var is enough.
    var showServer by remember { mutableStateOf(false) }
    // Set by loginScreenRun before its coroutine starts and cleared in its finally, so buttons
    // bound to !busy disable as soon as a request is fired.
    val busyState = remember { mutableStateOf(false) }
    var busy by busyState
    // remember reads sessionEnded only once, so the screen opens with that message (or none) and
    // later changes to sessionEnded do not reach it; the next request clears it.
    val errorState = remember { mutableStateOf(app.api.sessionEnded.value) }
    var error by errorState
    // Informational text above the form; it survives step changes until a handler clears or
    // replaces it.
    val hintState = remember { mutableStateOf<String?>(null) }
    var hint by hintState
    // Holds the totp_setup response whose QR data, key and setupToken the SETUP step shows and
    // submitSetup sends back.
    val setupState = remember { mutableStateOf<LoginResponse?>(null) }
    val setup by setupState
    // Token from a password_change_required response; submitNewPassword reads it with !! when
    // sending the new password.
    val changeTokenState = remember { mutableStateOf<String?>(null) }
    val changeToken by changeTokenState

    // Binds loginScreenRun to this screen's scope, busy and error holders; submitSetup and
    // submitNewPassword run through it.
    fun run(block: suspend () -> Unit) = loginScreenRun(scope, busyState, errorState, block)

    // Routes a LoginResponse through loginScreenHandle with this screen's holders.
    fun handle(r: LoginResponse) =
        loginScreenHandle(app, onLoggedIn, emailState, stepState, codeState, setupState, changeTokenState, errorState, r)

    // Clears the old hint before validation, so even a rejected address removes a previous
    // message; the top-level helper then checks the email and starts the request.
    fun submitCredentials() {
        hint = null
        submitCredentials(
            emailState, errorState, app, serverState, hintState, passwordState, onLoggedIn,
            stepState, codeState, setupState, changeTokenState, scope, busyState,
        )
    }

    // Posts the typed code with the chosen method; the CODE step's keyboard action and its
    // Bestätigen button both end here.
    fun submitCode() = submitCode(
        app, emailState, passwordState, codeState, methodState, onLoggedIn,
        stepState, setupState, changeTokenState, errorState, scope, busyState,
    )

    // Asks the server to mail a code; on success the helper switches method to email and empties
    // the code field.
    fun sendEmailCode() =
        sendEmailCode(app, emailState, passwordState, methodState, codeState, hintState, scope, busyState, errorState)

    // Finishes authenticator setup by posting setupToken, the credentials and the six-digit code,
    // then passes the reply to handle, which on an ok status logs in directly.
    fun submitSetup() = run {
        // With no setup response held it returns without a request; run already set busy and its
        // finally clears it again.
        val s = setup ?: return@run
        val api = app.api
        // setupToken is read with !!, so a totp_setup response without it ends in loginScreenRun's
        // generic error text.
        val body = TotpSetupRequest(s.setupToken!!, email.trim(), password, code.trim())
        // Connection failures become an ApiException; cancellation passes through.
        val response = try {
            api.http.request(api.baseUrl + "/api/auth/totp-setup") {
                this.method = HttpMethod.Post
                contentType(ContentType.Application.Json)
                setBody(body)
            }
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            throw ApiException(0, "Keine Verbindung zum Server. Adresse pr\u00fcfen.")
        }
        // A non-success status becomes an ApiException carrying the server's error text, which
        // loginScreenRun shows unchanged.
        if (!response.status.isSuccess()) {
            throw ApiException(response.status.value, api.errorText(response))
        }
        val r: LoginResponse = response.body()
        // Set before handle, so the text stays shown if the reply moves the screen to the CODE
        // step.
        hint = "Zwei-Faktor-Anmeldung eingerichtet. Bitte jetzt mit dem n\u00e4chsten Code aus der App anmelden."
        handle(r)
    }

    // Sends changeToken with the new password; success does not log in but returns to CREDENTIALS,
    // so the user signs in again with the new password.
    fun submitNewPassword() {
        run {
            val api = app.api
            // changeToken comes from the password_change_required response that opened this step;
            // a null there makes !! fail into the generic error.
            val body = PasswordExpiredRequest(changeToken!!, newPassword)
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
            if (!response.status.isSuccess()) throw ApiException(response.status.value, api.errorText(response))
            // With the password cleared, Weiter stays disabled until the new password is typed on
            // the credentials form.
            password = ""
            newPassword = ""
            step = Step.CREDENTIALS
            // Replaces any earlier hint and stays visible on the credentials step.
            hint = "Passwort geändert. Bitte mit dem neuen Passwort anmelden."
        }
    }

    // Leaving NEW_PASSWORD or SETUP also clears the typed password.
    fun back() {
        // Only the error is dropped here; hint, code, setup and changeToken keep their values, and
        // code is emptied again when a code step is next entered.
        error = null
        step = when (step) {
            Step.NEW_PASSWORD, Step.SETUP -> Step.CREDENTIALS.also { password = "" }
            else -> Step.CREDENTIALS
        }
    }

    // imePadding keeps the column above the on-screen keyboard; content is centered and scrolls
    // vertically when it is taller than the screen.
    Box(Modifier.fillMaxSize().background(Background).imePadding(), contentAlignment = Alignment.Center) {
        // The column is capped at 420 dp wide, and spacedBy(14.dp) puts the same gap between all
        // children.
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

            // The hint is drawn above every step, so a message set in one step is still visible in
            // the next.
            hint?.let { Text(it, color = textMuted) }

            // Only the current step's block is composed; values of other steps stay in the holders
            // above.
            when (step) {
                Step.CREDENTIALS -> {
                    Text("Anmelden", style = MaterialTheme.typography.headlineMedium, fontWeight = FontWeight.Bold)
                    OutlinedTextField(
                        value = email, onValueChange = { email = it },
                        label = { Text("E-Mail") }, singleLine = true, modifier = Modifier.fillMaxWidth(),
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email, imeAction = ImeAction.Next),
                    )
                    // The Go key only checks busy; an invalid or blank email is then rejected by
                    // the pattern in submitCredentials.
                    PasswordField(
                        password, { password = it }, "Passwort",
                        keyboard = KeyboardOptions(keyboardType = KeyboardType.Password, imeAction = ImeAction.Go),
                        keyboardActions = KeyboardActions(onGo = {
                            if (!busy) submitCredentials()
                        }),
                    )
                    // Enabled only with a non-blank email and password and no request in flight.
                    Button(
                        onClick = { submitCredentials() },
                        enabled = !busy && email.isNotBlank() && password.isNotBlank(),
                        modifier = Modifier.fillMaxWidth().height(50.dp),
                    ) { Text("Weiter") }
                    // The reset request runs on scope directly rather than through loginScreenRun,
                    // so it sets busy and error itself; its failure text is the exception message
                    // or a fixed fallback.
                    TextButton(onClick = {
                        if (email.isBlank()) {
                            // A blank email stops here without any request.
                            error = "Bitte zuerst die E-Mail-Adresse eingeben."
                        } else scope.launch {
                            busy = true
                            error = null
                            // requestPasswordReset sets the hint itself once the server has accepted the request.
                            runCatching { requestPasswordReset(app, emailState, hintState) }
                                .onFailure { error = it.message ?: "Anfrage fehlgeschlagen" }
                            // Reached after runCatching returns, whether the request succeeded or
                            // failed.
                            busy = false
                        }
                    }) { Text("Passwort vergessen?") }
                    // Saved accounts are offered only on the credentials step and only when at
                    // least one exists.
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
                        // Saving drops surrounding whitespace and trailing slashes, e.g. " srv/ "
                        // becomes "srv", so the paths appended in requests start with a single
                        // slash.
                        Button(
                            onClick = { app.api.baseUrl = server.trim().trimEnd('/') },
                            modifier = Modifier.fillMaxWidth(),
                        ) { Text("Server speichern") }
                    }
                }

                Step.CODE -> {
                    Text("Code eingeben", style = MaterialTheme.typography.headlineMedium, fontWeight = FontWeight.Bold)
                    // The instructions follow method: email and recovery have their own text, any
                    // other value shows the authenticator text.
                    Text(
                        when (method) {
                            "email" -> "Den 6-stelligen Code aus der E-Mail eingeben."
                            "recovery" -> "Einen deiner Wiederherstellungscodes eingeben (z. B. ABCD-EFGH-JKLM). Jeder gilt nur einmal."
                            else -> "Den 6-stelligen Code aus deiner Authenticator-App eingeben."
                        },
                        color = textMuted,
                    )
                    // Recovery codes count only letters and digits, so ABCD-EFGH-JKLM (12
                    // alphanumerics plus 2 dashes) is ready, while 14 letters without dashes are
                    // not; other methods need exactly six characters, which CodeField limits to
                    // digits.
                    val ready = if (method == "recovery") code.count { it.isLetterOrDigit() } == 12 else code.length == 6
                    if (method == "recovery") {
                        OutlinedTextField(
                            // Codes are kept upper-case, limited to letters, digits and dashes, at most 14 characters.
                            value = code, onValueChange = { v -> onCodeChanged(codeState, v.uppercase(Locale.ROOT).filter { it.isLetterOrDigit() || it == '-' }.take(14)) },
                            label = { Text("Wiederherstellungscode") }, singleLine = true, modifier = Modifier.fillMaxWidth(),
                            keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Characters, imeAction = ImeAction.Done),
                            keyboardActions = KeyboardActions(onDone = {
                                if (ready && !busy) submitCode()
                            }),
                        )
                    } else {
                        // CodeField submits on its own as soon as six digits are present, unless a
                        // request is already running.
                        CodeField(code, { code = it }, {
                            if (!busy) submitCode()
                        })
                    }
                    Button(
                        onClick = { submitCode() },
                        enabled = !busy && ready,
                        modifier = Modifier.fillMaxWidth().height(50.dp),
                    ) { Text("Bestätigen") }
                    // Switching method empties the code and hint, so a code typed under one method
                    // is not sent with another.
                    if (method != "totp") {
                        TextButton(onClick = { method = "totp"; code = ""; hint = null }) { Text("Stattdessen Authenticator-App") }
                    }
                    // Offered in every method; its label changes once method is email.
                    TextButton(
                        onClick = { sendEmailCode() },
                        enabled = !busy,
                    ) { ResendCodeLabel(methodState, this) }
                    if (method != "recovery") {
                        TextButton(onClick = { method = "recovery"; code = ""; hint = null }) { Text("Wiederherstellungscode verwenden") }
                    }
                    // Going back resets method to totp but keeps the password; loginScreenHandle
                    // empties the code when CODE is reached again.
                    TextButton(onClick = { step = Step.CREDENTIALS; hint = null; method = "totp" }) { Text("Zurück") }
                }

                Step.SETUP -> {
                    // SETUP is only entered from loginScreenHandle right after setup is assigned, so it is
                    // non-null here.
                    val s = setup!!
                    Text("Zwei-Faktor-Anmeldung einrichten", style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
                    Text(
                        "Velmora braucht einen Code aus einer Authenticator-App " +
                            "(z. B. Google Authenticator, Aegis). Auf einem anderen Gerät den QR-Code scannen – " +
                            "oder hier direkt in der App öffnen bzw. den Schlüssel eintragen.",
                        color = textMuted,
                    )
                    // The PNG is decoded once per distinct string by remember(b64); invalid Base64
                    // or image data yields null, and then no image is drawn.
                    s.qrCodePngBase64?.let { b64 ->
                        val image = remember(b64) {
                            runCatching { Base64.Default.decode(b64).decodeToImageBitmap() }.getOrNull()
                        }
                        if (image != null) {
                            Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                                // The white background with 8 dp padding gives the code a light
                                // border whatever the screen color.
                                Image(
                                    bitmap = image, contentDescription = "QR-Code",
                                    modifier = Modifier.size(200.dp).background(Color.White).padding(8.dp),
                                )
                            }
                        }
                    }
                    // Without a ready image the QR code is drawn from the URI.
                    if (s.qrCodePngBase64 == null && s.qrUri != null) {
                        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Center) {
                            QrCode(s.qrUri.orEmpty(), size = 220.dp)
                        }
                    }
                    // Shown only when the response carries a provisioning URI, which is handed to
                    // openExternalUrl so an authenticator on this device can take it.
                    s.provisioningUri?.let { uri ->
                        NOutlinedButton(onClick = { openExternalUrl(uri) }, modifier = Modifier.fillMaxWidth()) {
                            Text("Eintrag in Authenticator-App hinzufügen (dieses Gerät)")
                        }
                    }
                    (s.secret ?: s.manualKey)?.let { secret ->
                        Text("Schlüssel: " + secret.chunked(4).joinToString(" "), style = MaterialTheme.typography.bodyMedium)
                        // The label groups the key in fours, e.g. ABCDEFGHIJ as ABCD EFGH IJ, but
                        // the copy takes the ungrouped key as received.
                        TextButton(onClick = { copyToClipboard(secret) }) { Text("Schlüssel kopieren") }
                    }
                    Text(
                        "Gib den 6-stelligen Code ein, den die App anzeigt, um die Einrichtung abzuschließen.",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                    // Same auto-submit as on the CODE step, here finishing setup instead.
                    CodeField(code, { code = it }, {
                        if (!busy) submitSetup()
                    })
                    // Needs exactly six characters; CodeField only lets digits in.
                    Button(
                        onClick = { submitSetup() },
                        enabled = !busy && code.length == 6,
                        modifier = Modifier.fillMaxWidth().height(50.dp),
                    ) { Text("Einrichtung abschließen") }
                    TextButton(onClick = { back() }, modifier = Modifier.fillMaxWidth()) { Text("Zurück") }
                }

                Step.NEW_PASSWORD -> {
                    Text("Neues Passwort", style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
                    Text(
                        "Dein Passwort entspricht nicht mehr der Regel. Neues Passwort: mindestens 8 Zeichen " +
                            "mit Großbuchstabe, Zahl und Sonderzeichen.",
                        color = textMuted,
                    )
                    PasswordField(newPassword, { onNewPasswordChanged(newPasswordState, it) }, "Neues Passwort")
                    // Only a length of at least 8 is checked before sending; the other rules in
                    // the text are not checked here, and a rejection from the server appears as
                    // the error text.
                    Button(
                        onClick = { submitNewPassword() },
                        enabled = !busy && newPassword.length >= 8,
                        modifier = Modifier.fillMaxWidth().height(50.dp),
                    ) { Text("Passwort setzen") }
                    TextButton(onClick = { back() }, modifier = Modifier.fillMaxWidth()) { Text("Zurück") }
                }
            }

            // The spinner and the error sit below whichever step is shown.
            if (busy) Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
            // Holds text from loginScreenRun, the reset request or local validation; the next
            // request clears it.
            error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        }
    }
}

/**
 * Six-digit entry drawn as six boxes: BasicTextField holds the value and focus, and decorationBox
 * never calls the inner text field, so digits appear only in the boxes. filterCodeInput keeps
 * digits and caps them at six; a change that leaves six digits calls onComplete at once, and the
 * keyboard's Done calls it only when six are present.
 */
@Composable
private fun CodeField(value: String, onChange: (String) -> Unit, onComplete: () -> Unit) {
    val focus = remember { FocusRequester() }
    // Typing past six still leaves six filtered digits and so calls onComplete again; callers
    // guard it with !busy.
    BasicTextField(
        value = value,
        onValueChange = { v -> filterCodeInput({ c -> onChange(c); if (c.length == 6) onComplete() }, v) },
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword, imeAction = ImeAction.Done),
        keyboardActions = KeyboardActions(onDone = { codeDoneAction(value, onComplete, this) }),
        modifier = Modifier.fillMaxWidth().focusRequester(focus),
        decorationBox = {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                // Box i shows the i-th character or stays empty; with value "12" the first two
                // boxes show 1 and 2 and four stay empty.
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

// Small helpers for the resend-code label, the code and password field callbacks, and the
// code field's keyboard-done and digit-filtering handling.
@Composable
private fun ResendCodeLabel(method: MutableState<String>, textButtonScope: RowScope) {
    // Reads the state, so the label recomposes when method changes; once a code was mailed the
    // text offers a new one.
    val verb = if (readMethod(method) == "email") "Neuen Code schicken" else "Code per E-Mail schicken"
    Text(verb)
}

/**
 * Stores the recovery code as passed in; upper-casing and filtering happen at the call site.
 */
private fun onCodeChanged(codeState: MutableState<String>, value: String) {
    updateCode(codeState, value)
}

private fun onNewPasswordChanged(newPasswordState: MutableState<String>, value: String) {
    updateNewPassword(newPasswordState, value)
}

/**
 * Done submits only at exactly six digits, the same rule the confirm buttons use.
 */
private fun codeDoneAction(value: String, onDone: () -> Unit, keyboardScope: KeyboardActionScope) {
    if (value.length == 6) onDone()
}

/**
 * Non-digits are dropped before the cap, so pasting 12-34-56 gives 123456 and 1234567 gives
 * 123456.
 */
private fun filterCodeInput(onChange: (String) -> Unit, v: String) {
    onChange(v.filter { it.isDigit() }.take(6))
}

/**
 * Plain accessors the request helpers use to read and write the shared holders.
 */
private fun readMethod(method: MutableState<String>) = method.value
private fun updateCode(codeState: MutableState<String>, value: String) { codeState.value = value }
private fun updateNewPassword(newPasswordState: MutableState<String>, value: String) { newPasswordState.value = value }
private fun emailOf(email: MutableState<String>) = email.value
private fun passwordOf(password: MutableState<String>) = password.value
private fun codeOf(code: MutableState<String>) = code.value
private fun methodOf(method: MutableState<String>) = method.value

/** The address of the last successful sign-in; the login screen starts with it. */
var AppState.rememberedEmail: String
    get() = store.get("last_email") ?: ""
    set(value) = store.set("last_email", value)

// ---- Requests of the screen ----

private fun submitCredentials(
    email: MutableState<String>,
    error: MutableState<String?>,
    app: AppState,
    server: MutableState<String>,
    hint: MutableState<String?>,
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

/**
 * Runs the first sign-in on scope: apply a changed server address, query server info, then post
 * email and password. Any exception along the way ends in loginScreenRun's error handling, so a
 * failing info call stops the login.
 */
private fun submitCredentialsChecked(
    app: AppState,
    server: MutableState<String>,
    hint: MutableState<String?>,
    email: MutableState<String>,
    password: MutableState<String>,
    onLoggedIn: () -> Unit,
    step: MutableState<Step>,
    code: MutableState<String>,
    setup: MutableState<LoginResponse?>,
    changeToken: MutableState<String?>,
    error: MutableState<String?>,
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
) {
    loginScreenRun(scope, busy, error) {
        // The comparison uses the trimmed form; if it already equals baseUrl, nothing is assigned.
        val url = server.value.trim().trimEnd('/')
        if (url != (app.api.baseUrl)) {
            app.api.baseUrl = server.value
        }
        // Fetched before the login request; an exception here aborts the attempt before any
        // credentials are sent.
        val info = app.api.info()
        // The app only knows API version 1
        if (info.apiVersion > SUPPORTED_API_VERSION) {
            // A newer server only yields a warning; the login still goes ahead.
            hint.value = "Der Server ist neuer als diese App \u2013 bitte die App aktualisieren."
        }
        val api = app.api
        // The email is trimmed, the password is sent exactly as typed.
        val body = LoginRequest(email = email.value.trim(), password = password.value)
        val response = try {
            api.http.request(api.baseUrl + "/api/auth/login") {
                method = HttpMethod.Post
                contentType(ContentType.Application.Json)
                setBody(body)
            }
        } catch (e: Exception) {
            // A cancelled coroutine must stay cancelled; every other exception is reported as a
            // connection problem with status 0.
            if (e is CancellationException) throw e
            throw ApiException(0, "Keine Verbindung zum Server. Adresse pr\u00fcfen.")
        }
        if (!response.status.isSuccess()) {
            throw ApiException(response.status.value, api.errorText(response))
        }
        // Parsed as LoginResponse and passed to loginScreenHandle, which decides the next step.
        val r = response.body<LoginResponse>()
        loginScreenHandle(app, onLoggedIn, email, step, code, setup, changeToken, error, r)
    }

}

/**
 * Requests a mailed login code; on success the CODE step switches to email mode, empties the field
 * and tells the user where the code went.
 */
private fun sendEmailCode(
    app: AppState,
    email: MutableState<String>,
    password: MutableState<String>,
    method: MutableState<String>,
    code: MutableState<String>,
    hint: MutableState<String?>,
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
) {
    loginScreenRun(scope, busy, error) {
        val api = app.api
        val response: HttpResponse = try {
            api.http.request(api.baseUrl + "/api/auth/login/email-code") {
                this.method = HttpMethod.Post
                contentType(ContentType.Application.Json)
                // Carries the same trimmed email and unchanged password as the login request.
                setBody(EmailCodeRequest(email.value.trim(), password.value))
            }
        } catch (e: Exception) {
            // Cancellation must propagate; any other failure means the server was unreachable.
            if (e is CancellationException) throw e
            throw ApiException(0, "Keine Verbindung zum Server. Adresse prüfen.")
        }
        if (!response.status.isSuccess()) {
            throw ApiException(response.status.value, api.errorText(response))
        }
        // The body is read as SentResponse and then discarded; a body that cannot be read that way
        // fails the call into the generic error.
        response.body<SentResponse>()
        // method becomes email only after a successful send, so the label and instructions change
        // just then.
        method.value = "email"
        code.value = ""
        hint.value = "Wir haben dir einen Code an ${email.value.trim()} geschickt. Er gilt 10 Minuten."
    }
}

// Sends the login together with the entered code; a successful response is handed on to loginScreenHandle.
private fun submitCode(
    app: AppState,
    email: MutableState<String>,
    password: MutableState<String>,
    code: MutableState<String>,
    method: MutableState<String>,
    onLoggedIn: () -> Unit,
    step: MutableState<Step>,
    setup: MutableState<LoginResponse?>,
    changeToken: MutableState<String?>,
    error: MutableState<String?>,
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
) = loginScreenRun(scope, busy, error) {
    val api = app.api
    // Built like the credentials login plus the trimmed code and the chosen method, e.g. code
    // 123456 with method totp.
    val request = LoginRequest(emailOf(email).trim(), passwordOf(password), codeOf(code).trim(), method = methodOf(method))
    val response: HttpResponse = try {
        api.http.request(api.baseUrl + "/api/auth/login") {
            this.method = HttpMethod.Post
            contentType(ContentType.Application.Json)
            setBody(request)
        }
    } catch (e: Exception) {
        // Cancellation must pass through; any other failure means the server could not be reached.
        if (e is CancellationException) throw e
        throw ApiException(0, "Keine Verbindung zum Server. Adresse prüfen.")
    }
    if (!response.status.isSuccess()) {
        throw ApiException(response.status.value, api.errorText(response))
    }
    // Another totp_required reply keeps the CODE step with the field emptied; ok ends the flow.
    loginScreenHandle(app, onLoggedIn, email, step, code, setup, changeToken, error, response.body<LoginResponse>())
}

/**
 * Shared runner for every request but password reset: busy is set and error cleared synchronously,
 * so the UI reacts before the coroutine starts. ApiException messages are shown as they are, other
 * exceptions get an Unerwarteter Fehler prefix, cancellation is rethrown, and busy is cleared in
 * every case.
 */
private fun loginScreenRun(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    block: suspend () -> Unit,
) {
    busy.value = true
    error.value = null
    scope.launch {
        try {
            block()
        } catch (e: ApiException) {
            // A null message leaves no error shown.
            error.value = e.message
        } catch (e: Exception) {
            // Rethrown so the coroutine ends as cancelled; the finally still resets busy.
            if (e is CancellationException) throw e
            error.value = "Unerwarteter Fehler: ${e.message}"
        } finally {
            busy.value = false
        }
    }
}

/**
 * Maps the server's status string to the next step; each branch resets only what its step needs.
 */
private fun loginScreenHandle(
    app: AppState,
    onLoggedIn: () -> Unit,
    email: MutableState<String>,
    step: MutableState<Step>,
    code: MutableState<String>,
    setup: MutableState<LoginResponse?>,
    changeToken: MutableState<String?>,
    error: MutableState<String?>,
    r: LoginResponse,
) {
    // An unknown status keeps the current step and shows the raw status in the error.
    when (r.status) {
        "password_change_required" -> {
            // Stored before the step switch; submitNewPassword later reads it with !!.
            changeToken.value = r.changeToken
            step.value = Step.NEW_PASSWORD
        }
        "totp_required" -> {
            // Emptying code also drops a rejected code when the server asks again.
            step.value = Step.CODE
            code.value = ""
        }
        "totp_setup" -> {
            // setup is assigned before step, so the SETUP block's setup!! finds it.
            setup.value = r
            step.value = Step.SETUP
            code.value = ""
        }
        "ok" -> {
            // Every call runs inside loginScreenRun, so a null token makes !! throw there and
            // shows the generic error instead of logging in. The session is started before
            // onLoggedIn hands control away.
            app.api.startSession(r.accessToken!!, r.refreshToken!!)
            // Stored only after a successful login, so the prefill never holds an
            // address that failed.
            app.rememberedEmail = email.value.trim()
            onLoggedIn()
        }
        else -> error.value = "Unbekannte Antwort des Servers (${r.status})."
    }
}
