/*
 * Shows how many recovery codes remain and lets the user create a new set after entering a
 * six-digit TOTP code. The composable keeps its UI state in remembered MutableState holders and
 * passes the holders themselves to the two suspend helpers, which write results back from a
 * coroutine. On first composition the status is loaded. The generate button reveals a code field,
 * and "Erzeugen" launches createRecoveryCodes. That helper posts the code, stores the returned
 * plaintext codes, hides the input and reloads the status. The screen then shows only those codes
 * until "Fertig" clears them.
 */
package de.beltevia.media.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import de.beltevia.media.AppState
import de.beltevia.media.api.ApiException
import de.beltevia.media.copyToClipboard
import de.beltevia.media.textMuted
import io.ktor.client.call.body
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import kotlinx.coroutines.launch
import kotlinx.serialization.Serializable

/** Wiederherstellungscodes erzeugen/anzeigen. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun RecoveryCodesSection() {
    val app = LocalApp.current
    val scope = rememberCoroutineScope()
    // Each holder is kept as a MutableState object as well as a delegated var so that the same
    // object can be handed to loadRecoveryStatus and createRecoveryCodes.
    val statusState = remember { mutableStateOf<RecoveryStatus?>(null) }
    val status by statusState
    val askingState = remember { mutableStateOf(false) }
    var asking by askingState     // TOTP-Abfrage sichtbar
    val codeState = remember { mutableStateOf("") }
    var code by codeState
    val codesState = remember { mutableStateOf<List<String>?>(null) }
    var codes by codesState  // frisch erzeugte Klartext-Codes
    val errorState = remember { mutableStateOf<String?>(null) }
    var error by errorState
    val busyState = remember { mutableStateOf(false) }
    var busy by busyState
    // Used only by the copy button and reset by "Fertig", so it never needs to reach the helpers.
    var copied by remember { mutableStateOf(false) }

    // The Unit key runs the load once while the section stays composed; a failed load leaves
    // status null, which hides the count line.
    LaunchedEffect(Unit) { loadRecoveryStatus(app, statusState) }

    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("Wiederherstellungscodes", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
        Text("Für den Notfall, wenn die Authenticator-App nicht zur Hand ist: bei der Anmeldung " +
            "„Wiederherstellungscode verwenden“. Alternativ schickt dir Beltevia Media einen Code per E-Mail.",
            color = textMuted)

        // Copying the delegated var into a local val allows the null check to smart-cast, which
        // delegated properties do not allow.
        val generated = codes
        if (generated != null) {
            // Alle Klartext-Codes EINMAL anzeigen + kopieren.
            Text("Jetzt sichern – die Codes werden nur dieses eine Mal angezeigt. Die alten gelten nicht mehr.",
                fontWeight = FontWeight.SemiBold)
            // Numbering is one-based: the first code prints as "1. <code>".
            generated.forEachIndexed { i, c ->
                Text("${i + 1}. $c", fontFamily = FontFamily.Monospace)
            }
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Button(onClick = {
                    copyToClipboard("Beltevia Media – Wiederherstellungscodes\n\n" + generated.joinToString("\n"))
                    copied = true
                }) { Text(if (copied) "Kopiert ✓" else "Kopieren") }
                // Dropping the list is the only way back to the status view, and the plaintext
                // codes are gone from state afterwards.
                TextButton(onClick = { codes = null; copied = false }) { Text("Fertig") }
            }
        } else {
            status?.let {
                // A count of 0 is shown the same way as a set that was never created.
                Text(if (it.remaining > 0) "Noch ${it.remaining} von 10 Codes übrig." else "Noch keine Codes erzeugt.")
            }
            if (!asking) {
                Button(onClick = { asking = true; error = null }) {
                    // A missing status counts as 0 remaining, so the label reads "Codes erzeugen".
                    Text(if ((status?.remaining ?: 0) > 0) "Neue Codes erzeugen" else "Codes erzeugen")
                }
            } else {
                OutlinedTextField(
                    code, { code = it.filter(Char::isDigit).take(6) },
                    label = { Text("TOTP-Code") },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
                    singleLine = true, modifier = Modifier.fillMaxWidth(),
                )
                FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // busy is set before the coroutine starts, so the disabled state blocks a
                    // second submission while the request runs.
                    Button(onClick = {
                        busy = true; error = null
                        scope.launch {
                            createRecoveryCodes(app, codeState, codesState, askingState, statusState, errorState, busyState)
                        }
                    }, enabled = !busy && code.length == 6) { Text("Erzeugen") }
                    TextButton(onClick = { asking = false; code = ""; error = null }) { Text("Abbrechen") }
                }
            }
        }
        // Shown under both branches, so a failed creation message stays visible next to the input.
        error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
    }
}

/** Lädt, wie viele Wiederherstellungscodes übrig sind. */
private suspend fun loadRecoveryStatus(app: AppState, status: MutableState<RecoveryStatus?>) {
    // runCatching turns any failure into null instead of throwing into the LaunchedEffect.
    status.value = runCatching { app.api.get<RecoveryStatus>("/api/auth/recovery-codes") }.getOrNull()
}

// Requests new recovery codes for the entered code, then reloads the recovery status.
private suspend fun createRecoveryCodes(
    app: AppState,
    code: MutableState<String>,
    codes: MutableState<List<String>?>,
    asking: MutableState<Boolean>,
    status: MutableState<RecoveryStatus?>,
    error: MutableState<String?>,
    busy: MutableState<Boolean>,
) {
    try {
        val response = app.api.send(HttpMethod.Post, "/api/auth/recovery-codes") {
            contentType(ContentType.Application.Json); setBody(RecoveryCreate(code.value))
        }
        // A non-success status becomes an ApiException carrying the server's error text, which the
        // catch below puts into error. Only ApiException is caught, but finally clears busy for
        // every outcome.
        if (!response.status.isSuccess()) throw ApiException(response.status.value, app.api.errorText(response))
        codes.value = response.body<RecoveryCodesOut>().codes
        // The status is reloaded after the new set exists so that the count matches it; a failed
        // reload only nulls status.
        asking.value = false; code.value = ""; loadRecoveryStatus(app, status)
    } catch (e: ApiException) { error.value = e.message
    } finally { busy.value = false } }

// ──────────────────────────────────────────────────────────────────────────────
// Recovery-Codes
// ──────────────────────────────────────────────────────────────────────────────
@Serializable
private data class RecoveryCreate(val code: String)

/**
 * The defaults let a response without these fields decode, giving remaining 0.
 */
@Serializable
private data class RecoveryStatus(val remaining: Int = 0, val created: Long? = null)

/**
 * A response without codes decodes to an empty, non-null list, which still switches the screen to
 * the display view with no entries.
 */
@Serializable
private data class RecoveryCodesOut(val codes: List<String> = emptyList())
