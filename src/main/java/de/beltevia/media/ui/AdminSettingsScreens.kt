/*
 * Holds two admin screens: server-wide settings (metadata source order, scan interval, SMTP) and
 * branding logos. The settings screen loads once and passes the result to SettingsForm.
 * SettingsForm keeps text copies of every value and hands them as state holders to
 * saveAdminSettings. The branding screen keeps a reload counter that keys its load. The slot whose
 * button was pressed is stored before the file picker opens, so the upload callback knows where to
 * send the file. After an upload, success or API failure, the counter is bumped and the slot list
 * refetches.
 */
package de.beltevia.media.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import de.beltevia.media.AppState
import de.beltevia.media.api.AdminSettings
import de.beltevia.media.api.ApiException
import de.beltevia.media.rememberFilePicker
import de.beltevia.media.textMuted
import io.ktor.client.request.forms.MultiPartFormDataContent
import io.ktor.client.request.forms.formData
import io.ktor.client.request.setBody
import io.ktor.http.Headers
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import io.ktor.http.isSuccess
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject

/** Admin: Metadaten-Quellen, Scan-Intervall und SMTP-Zugang. */
@Composable
fun AdminSettingsScreen() {
    val app = LocalApp.current
    // Keyed on Unit, so it loads once while the screen stays composed. This screen has no reload
    // counter.
    val state = rememberLoad(Unit) { app.api.get<AdminSettings>("/api/admin/settings") }
    LoadableContent(state) { s -> SettingsForm(app, s) }
}

@Composable
private fun SettingsForm(app: AppState, s: AdminSettings) {
    val scope = rememberCoroutineScope()
    // The source list is edited as one comma-separated string, so [tmdb, omdb] becomes "tmdb,
    // omdb". Every field here is keyed on s, so new settings reset unsaved input.
    val priority = remember(s) { mutableStateOf(s.movieMetadataPriority.joinToString(", ")) }
    // A null interval shows as empty text, which the field label reads as automatic scanning
    // switched off.
    val interval = remember(s) { mutableStateOf(s.scanIntervalMinutes?.toString() ?: "") }
    val host = remember(s) { mutableStateOf(s.smtp.host ?: "") }
    val port = remember(s) { mutableStateOf(s.smtp.port?.toString() ?: "") }
    val user = remember(s) { mutableStateOf(s.smtp.user ?: "") }
    // Das Passwort kommt maskiert; unverändert gespeichert bleibt das alte.
    val pw = remember(s) { mutableStateOf(s.smtp.password ?: "") }
    val tls = remember(s) { mutableStateOf(s.smtp.tls) }
    // Not keyed on s, so the last save message survives new settings. An empty string means no
    // message.
    val info = remember { mutableStateOf("") }
    Page("Einstellungen", "Gelten für den ganzen Server.") {
        item {
            Padded {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text("Metadaten", style = MaterialTheme.typography.titleMedium)
                    OutlinedTextField(priority.value, { priority.value = it },
                        label = { Text("Quellen für Filme, in dieser Reihenfolge (tmdb, omdb, tvdb)") },
                        singleLine = true, modifier = Modifier.fillMaxWidth())
                    OutlinedTextField(interval.value, { interval.value = it },
                        label = { Text("Automatischer Scan alle … Minuten (leer = aus)") },
                        singleLine = true, modifier = Modifier.fillMaxWidth())
                    Text("Mailversand (SMTP)", style = MaterialTheme.typography.titleMedium)
                    OutlinedTextField(host.value, { host.value = it }, label = { Text("Server") },
                        singleLine = true, modifier = Modifier.fillMaxWidth())
                    OutlinedTextField(port.value, { port.value = it }, label = { Text("Port") },
                        singleLine = true, modifier = Modifier.fillMaxWidth())
                    OutlinedTextField(user.value, { user.value = it }, label = { Text("Benutzer") },
                        singleLine = true, modifier = Modifier.fillMaxWidth())
                    PasswordField(pw.value, { pw.value = it }, "Passwort")
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        PlatformCheckbox(tls.value, { tls.value = it })
                        Text("Verschlüsselt (TLS)")
                    }
                    // All holders are passed rather than their values, so the helper reads the
                    // current input and writes its result into info.
                    Button(onClick = {
                        scope.launch { saveAdminSettings(app, priority, interval, host, port, user, pw, tls, info) }
                    }) { Text("Speichern") }
                    if (info.value.isNotEmpty()) Text(info.value, color = textMuted)
                }
            }
        }
    }
}

/** Branding-Plätze und ihre Beschriftung. */
private val BRANDING_SLOTS = mapOf(
    "login_logo" to "Logo auf der Anmeldeseite",
    "app_logo" to "Logo in der App",
    "mail_logo" to "Logo in den Mails",
)

/** Entfernt das Bild eines Branding-Platzes. */
suspend fun AppState.deleteBrandingSlot(slot: String) {
    // The slot key, one of the BRANDING_SLOTS keys, becomes the last path segment of the DELETE
    // request.
    api.delete("/api/admin/branding/$slot")
}

/** Admin: eigene Logos hochladen, ersetzen und entfernen. */
@Composable
fun AdminBrandingScreen() {
    val app = LocalApp.current
    val scope = rememberCoroutineScope()
    // Reload counter that keys the branding load below.
    val tick = remember { mutableStateOf(0) }
    // Slot chosen before the picker opens. The picker callback reads it, and a null slot makes the
    // callback drop the picked file.
    val slotToUpload = remember { mutableStateOf<String?>(null) }
    val info = remember { mutableStateOf<String?>(null) }
    // The callback receives the file bytes, its name and its MIME type. The picker is limited to
    // image types.
    val picker = rememberFilePicker("image/*") { bytes, name, type ->
        val slot = slotToUpload.value ?: return@rememberFilePicker
        scope.launch {
            // One assignment covers both outcomes: info becomes null on success and the exception
            // message on an API failure.
            info.value = try {
                val r = app.api.send(HttpMethod.Post, "/api/admin/branding/$slot") {
                    setBody(MultiPartFormDataContent(formData {
                        append("file", bytes, Headers.build {
                            append(HttpHeaders.ContentType, type)
                            // Double quotes are stripped so the name cannot close the quoted
                            // filename parameter early. For example, a"b.png is sent as ab.png.
                            append(HttpHeaders.ContentDisposition, "filename=\"${name.replace("\"", "")}\"")
                        })
                    }))
                }
                // A non-success status is turned into an ApiException so it lands in the same
                // catch block as a thrown one.
                if (!r.status.isSuccess()) throw ApiException(r.status.value, app.api.errorText(r))
                null
            } catch (e: ApiException) {
                e.message
            }
            // Runs after both success and ApiException, so the slot list reloads either way.
            tick.value++
        }
    }
    // Keyed on tick, so every increment refetches the current branding object.
    val state = rememberLoad(tick.value) { app.api.get<JsonObject>("/api/admin/branding") }
    LoadableContent(state) { current ->
        val slots = BRANDING_SLOTS.entries.toList()
        // BrandingSlotItem is called once per load and returns a row renderer. items then calls it
        // with the list scope and an index.
        val row = BrandingSlotItem(slots, current, picker, scope, app, slotToUpload, tick)
        Page("Branding", "Eigene Logos statt des eingebauten (PNG, JPG oder SVG).") {
            // An upload error becomes a leading item above the slot rows, drawn in the error
            // colour.
            info.value?.let { item { Padded { Text(it, color = MaterialTheme.colorScheme.error) } } }
            // Rows are keyed by slot key, so they stay stable across reloads.
            items(slots.size, key = { slots[it].key }) { i -> Padded { row(this, i) } }
        }
    }
}
