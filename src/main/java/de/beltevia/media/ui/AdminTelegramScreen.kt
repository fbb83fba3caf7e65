/*
 * Edits the Telegram message templates for two events: a new request and a request becoming
 * available. The settings load once. Each event's enabled flag and template text live in state
 * seeded from that load. EventEditor edits this state for one event and can send a test message.
 * The save button passes all four holders to saveAdminTelegram. Tests and saves report into the
 * same info line. The loaded settings also supply a default template per event and the placeholder
 * help text.
 */
package de.beltevia.media.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import de.beltevia.media.api.TelegramSettings
import de.beltevia.media.textMuted
import kotlinx.coroutines.launch
import kotlinx.serialization.Serializable

/** Antwort auf eine Telegram-Testnachricht. */
@Serializable
data class TelegramTestOut(val sent: Boolean = false, val with_poster: Boolean = false, val text: String = "")

/** Admin: Telegram-Vorlagen für neue und verfügbare Anfragen. */
@Composable
fun AdminTelegramScreen() {
    val app = LocalApp.current
    val scope = rememberCoroutineScope()
    val state = rememberLoad(Unit) { app.api.get<TelegramSettings>("/api/admin/wishes/telegram") }
    LoadableContent(state) { t ->
        val newEnabled = remember(t) { mutableStateOf(t.config.new.enabled) }
        val newTemplate = remember(t) { mutableStateOf(t.config.new.template) }
        val availableEnabled = remember(t) { mutableStateOf(t.config.available.enabled) }
        val availableTemplate = remember(t) { mutableStateOf(t.config.available.template) }
        // Not keyed on t. Test and save results both write here and show under the save button.
        val info = remember { mutableStateOf<String?>(null) }
        Page("Telegram-Vorlagen", "Nachrichten, die der Bot in die Gruppe schickt.") {
            // Only a warning. Editing, testing and saving stay available when configured is false.
            if (!t.configured) item {
                Padded { Text("Der Telegram-Bot ist auf dem Server nicht eingerichtet.", color = MaterialTheme.colorScheme.error) }
            }
            // The event key ("new" or "available") is used both to send the test and to look up
            // t.defaults.
            item { Padded { EventEditor("Neue Anfrage", "new", newEnabled, newTemplate, t, info) } }
            item { Padded { EventEditor("Anfrage verfügbar", "available", availableEnabled, availableTemplate, t, info) } }
            item {
                Padded {
                    Text(
                        "Platzhalter: " + t.placeholders.entries.joinToString(", ") { "${it.key} = ${it.value}" },
                        color = textMuted, style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
            item {
                Padded {
                    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        Button(onClick = { scope.launch { saveAdminTelegram(app, newEnabled, newTemplate, availableEnabled, availableTemplate, info) } }) {
                            Text("Speichern")
                        }
                        info.value?.let { Text(it, color = textMuted) }
                    }
                }
            }
        }
    }
}

/**
 * Edits one event. The checkbox and template are the caller's state, so the parent's save button
 * sees every change made here.
 */
@Composable
private fun EventEditor(
    title: String,
    event: String,
    on: MutableState<Boolean>,
    template: MutableState<String>,
    t: TelegramSettings,
    info: MutableState<String?>,
) {
    val app = LocalApp.current
    // The editor's own scope, so test sends launched here are cancelled when this editor leaves
    // the composition.
    val scope = rememberCoroutineScope()
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            PlatformCheckbox(on.value, { on.value = it })
            Text(title, style = MaterialTheme.typography.titleMedium)
        }
        OutlinedTextField(template.value, { template.value = it }, label = { Text("Vorlage") },
            modifier = Modifier.fillMaxWidth().heightIn(min = 90.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Sends the current, unsaved template text, so a test shows edits before they are
            // saved.
            NOutlinedButton({ scope.launch { sendAdminTelegramTest(app, event, template.value, info) } }) {
                Text("Test senden")
            }
            // "Auf Standard" appears only when the server supplies a default for this event. It
            // replaces only the local text, which stays unsaved until the save button is used.
            t.defaults[event]?.let { d -> NOutlinedButton({ template.value = d }) { Text("Auf Standard") } }
        }
    }
}
