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
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import de.beltevia.media.api.AdminUser
import de.beltevia.media.api.MailStatus
import de.beltevia.media.textMuted
import kotlinx.coroutines.launch

/** Admin: System-Mail an alle oder ausgewählte Nutzer. */
@Composable
fun AdminMailScreen() {
    val app = LocalApp.current
    val scope = rememberCoroutineScope()
    val chosen = remember { mutableStateListOf<String>() }
    val all = remember { mutableStateOf(true) }
    val subject = remember { mutableStateOf("") }
    val text = remember { mutableStateOf("") }
    val result = remember { mutableStateOf<String?>(null) }
    val busy = remember { mutableStateOf(false) }
    val status = rememberLoad("status") { app.api.get<MailStatus>("/api/admin/mail/status") }
    val users = rememberLoad("users") { app.api.get<List<AdminUser>>("/api/admin/users") }
    Page("Mail an Nutzer", "Eine Nachricht per E-Mail an alle oder ausgewählte Nutzer.") {
        item {
            Padded {
                val s = status.data
                Text(
                    when {
                        s == null -> "Mailversand wird geprüft …"
                        s.configured -> "Versand über ${s.host}:${s.port} als ${s.sender}"
                        else -> "Mailversand ist nicht eingerichtet (Einstellungen → SMTP)."
                    },
                    color = if (s?.configured == false) MaterialTheme.colorScheme.error else textMuted,
                )
            }
        }
        item {
            Padded {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        PlatformCheckbox(all.value, { all.value = it })
                        Text("An alle aktiven Nutzer")
                    }
                    if (!all.value) users.data?.forEach { u ->
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            PlatformCheckbox(u.id in chosen, { if (it) chosen.add(u.id) else chosen.remove(u.id) })
                            Text(u.displayName?.takeIf { it.isNotBlank() }?.let { "$it · ${u.email}" } ?: u.email)
                        }
                    }
                    OutlinedTextField(subject.value, { subject.value = it }, label = { Text("Betreff") },
                        singleLine = true, modifier = Modifier.fillMaxWidth())
                    OutlinedTextField(text.value, { text.value = it }, label = { Text("Text") },
                        modifier = Modifier.fillMaxWidth().heightIn(min = 160.dp))
                    Button(
                        enabled = !busy.value && subject.value.isNotBlank() && text.value.isNotBlank() &&
                            (all.value || chosen.isNotEmpty()),
                        onClick = {
                            busy.value = true
                            val send = AdminMailSendLambda(app, chosen, all, subject, text, result, busy)
                            scope.launch { send(this) }
                        },
                    ) { Text("Senden") }
                    result.value?.let { Text(it, color = textMuted) }
                }
            }
        }
    }
}
