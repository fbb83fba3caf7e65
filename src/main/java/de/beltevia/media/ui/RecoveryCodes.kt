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
import de.beltevia.media.copyToClipboard
import de.beltevia.media.textMuted
import kotlinx.coroutines.launch

/** Wiederherstellungscodes erzeugen/anzeigen. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun RecoveryCodesSection() {
    val app = LocalApp.current
    val scope = rememberCoroutineScope()
    var status by remember { mutableStateOf<RecoveryStatus?>(null) }
    var asking by remember { mutableStateOf(false) }     // TOTP-Abfrage sichtbar
    var code by remember { mutableStateOf("") }
    var codes by remember { mutableStateOf<List<String>?>(null) }  // frisch erzeugte Klartext-Codes
    var error by remember { mutableStateOf<String?>(null) }
    var busy by remember { mutableStateOf(false) }
    var copied by remember { mutableStateOf(false) }

    suspend fun loadStatus() {
        // Any failure leaves status null, which hides the remaining-count line and gives the
        // button the "Codes erzeugen" label.
        status = runCatching { app.api.get<RecoveryStatus>("/api/auth/recovery-codes") }.getOrNull()
    }
    // Keyed on Unit, so the status loads once each time the section enters the composition.
    LaunchedEffect(Unit) { loadStatus() }

    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("Wiederherstellungscodes", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
        Text("Für den Notfall, wenn die Authenticator-App nicht zur Hand ist: bei der Anmeldung " +
            "„Wiederherstellungscode verwenden“. Alternativ schickt dir Beltevia Media einen Code per E-Mail.",
            color = textMuted)

        // Copied into a local val so the delegated state smart-casts to a non-null list inside
        // this branch.
        val generated = codes
        if (generated != null) {
            // Alle Klartext-Codes EINMAL anzeigen + kopieren.
            Text("Jetzt sichern – die Codes werden nur dieses eine Mal angezeigt. Die alten gelten nicht mehr.",
                fontWeight = FontWeight.SemiBold)
            generated.forEachIndexed { i, c ->
                Text("${i + 1}. $c", fontFamily = FontFamily.Monospace)
            }
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Button(onClick = {
                    copyToClipboard("Beltevia Media – Wiederherstellungscodes\n\n" + generated.joinToString("\n"))
                    copied = true
                }) { Text(if (copied) "Kopiert ✓" else "Kopieren") }
                // Dropping the list removes the plaintext codes from state; copied is reset so a
                // later set starts at "Kopieren".
                TextButton(onClick = { codes = null; copied = false }) { Text("Fertig") }
            }
        } else {
            status?.let {
                // A remaining count of zero shows the "no codes yet" text.
                Text(if (it.remaining > 0) "Noch ${it.remaining} von 10 Codes übrig." else "Noch keine Codes erzeugt.")
            }
            if (!asking) {
                Button(onClick = { asking = true; error = null }) {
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
                    Button(onClick = {
                        busy = true; error = null
                        scope.launch {
                            runCatching { app.api.post<RecoveryCodesResponse>("/api/auth/recovery-codes",
                                RegenerateRequest("", code)) }
                                .onSuccess { codes = it.codes; asking = false; code = ""
                                    loadStatus() }
                                .onFailure { error = it.message }
                            // Runs after both success and failure, so the button is re-enabled
                            // either way.
                            busy = false
                        }
                    }, enabled = !busy && code.length == 6) { Text("Erzeugen") }
                    TextButton(onClick = { asking = false; code = ""; error = null }) { Text("Abbrechen") }
                }
            }
        }
        // Shown below either branch, so an error stays visible after the prompt closes.
        error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
    }
}
