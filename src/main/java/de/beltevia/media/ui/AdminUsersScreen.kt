/*
 * Lists user accounts and opens dialogs to create or edit them. AdminUsersScreen owns a reload
 * counter for the user load, the user being edited, a create flag and an info line. Both dialogs
 * report back through callbacks that close the dialog. The create callback and every UserDialog
 * outcome also set info and bump the counter so the list refetches. UserDialog keeps local state
 * for every editable field, seeded from the user. It runs save, 2FA reset and delete through one
 * helper: on success the dialog closes with a message, and on failure the API error shows inside
 * the dialog.
 */
package de.beltevia.media.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import de.beltevia.media.Screen
import de.beltevia.media.THEMES
import de.beltevia.media.api.AdminLibrary
import de.beltevia.media.api.AdminUser
import de.beltevia.media.api.AdminUserStats
import de.beltevia.media.api.ApiException
import de.beltevia.media.textMuted
import kotlinx.coroutines.launch

/** Admin: Nutzer anlegen, bearbeiten, sperren, 2FA zurücksetzen und löschen. */
@Composable
fun AdminUsersScreen() {
    val app = LocalApp.current
    // Reload counter. The user load below is keyed on its value.
    val tick = remember { mutableStateOf(0) }
    val edit = remember { mutableStateOf<AdminUser?>(null) }
    var creating by remember { mutableStateOf(false) }
    var info by remember { mutableStateOf<String?>(null) }
    // Refetches the whole user list whenever tick changes.
    val state = rememberLoad(tick.value) { app.api.get<List<AdminUser>>("/api/admin/users") }
    LoadableContent(state) { users ->
        Page("Nutzer", "Konten, Rechte und Bibliotheken der Nutzer.") {
            item {
                Padded {
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        Button(onClick = { creating = true }) { Text("Neuer Benutzer") }
                        // Opens the mail screen through the app's navigation stack instead of a
                        // dialog.
                        NOutlinedButton({ app.nav.push(Screen.AdminMail) }) { Text("Mail an Nutzer") }
                    }
                }
            }
            // The last result message from either dialog appears as its own item above the rows.
            info?.let { item { Padded { Text(it, color = textMuted) } } }
            // Built once per composition of the list. It receives edit, so a row can open
            // UserDialog.
            val row = AdminUserItem(users, edit)
            // Key and content type come from wrapper objects over users. AdminUsersNullContentType
            // returns null for every user, so all rows share one content type.
            items(
                users.size,
                key = AdminUsersItemKey({ it.id }, users),
                contentType = AdminUsersItemContentType(AdminUsersNullContentType, users),
            ) { i -> row(this, i) }
        }
    }
    if (creating) {
        // Dismissing only closes the dialog. A finished creation also sets info and bumps tick so
        // the new user shows up.
        NewUserDialog(app, onDone = { info = it; creating = false; tick.value++ }, onDismiss = { creating = false })
    }
    // onDone runs for save, delete, 2FA reset and cancel alike, with null on cancel. Every path
    // therefore closes the dialog, replaces info and reloads the list.
    edit.value?.let { u ->
        UserDialog(u, onDone = { msg ->
            edit.value = null
            info = msg
            tick.value++
        })
    }
}

@Composable
private fun UserDialog(user: AdminUser, onDone: (String?) -> Unit) {
    val app = LocalApp.current
    val scope = rememberCoroutineScope()
    // The states here are not keyed on the user, so they are seeded only when the dialog enters
    // composition. The library ids go into a snapshot list so that toggling a checkbox recomposes.
    val chosen = remember { mutableStateListOf(*user.libraryIds.toTypedArray()) }
    val password = remember { mutableStateOf("") }
    val admin = remember { mutableStateOf(user.isAdmin) }
    val active = remember { mutableStateOf(user.isActive) }
    val displayName = remember { mutableStateOf(user.displayName ?: "") }
    // Users without a saved theme start on a fixed default theme id.
    val theme = remember { mutableStateOf(user.theme ?: "rot") }
    val skipIntro = remember { mutableStateOf(user.skipIntroAuto) }
    val skipWatched = remember { mutableStateOf(user.randomSkipWatched) }
    // A null limit shows as empty text.
    val movieLimit = remember { mutableStateOf(user.wishMovieLimit?.toString() ?: "") }
    val seriesLimit = remember { mutableStateOf(user.wishSeriesLimit?.toString() ?: "") }
    val clearPin = remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    // Keyed on a constant, so the library list loads once per dialog. The stats load below is
    // keyed on the user id.
    val libs = rememberLoad("libs") { app.api.get<List<AdminLibrary>>("/api/admin/libraries") }
    val stats = rememberLoad(user.id) { app.api.get<AdminUserStats>("/api/admin/users/${user.id}/stats") }

    /** Führt eine Aktion aus; bei Erfolg schließt der Dialog mit [done], sonst steht der Fehler darin. */
    fun run(done: String?, action: suspend () -> Unit) {
        // Runs in the dialog's scope. onDone is called only after action returns, so a failed call
        // leaves the dialog open.
        scope.launch {
            try {
                action()
                onDone(done)
            } catch (e: ApiException) {
                // Only ApiException is caught. Its message replaces any earlier error, which is
                // not cleared on a later success because the dialog closes then.
                error = e.message
            }
        }
    }

    // Dismissing counts as a cancel: onDone(null) closes the dialog and clears info.
    AlertDialog(
        onDismissRequest = { onDone(null) },
        title = { Text(user.email) },
        text = {
            Column(
                Modifier.heightIn(max = 560.dp).verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Stats appear once loaded. lastActivity is cut to its first ten characters and
                // left out when null.
                stats.data?.let { s ->
                    Text(
                        "Gesehen ${s.watched} · angefangen ${s.inProgress} · Favoriten ${s.favorites} · " +
                            "Listen ${s.lists} · Stimmen ${s.votes} · Anfragen ${s.wishes}" +
                            (s.lastActivity?.let { " · zuletzt aktiv ${it.take(10)}" } ?: ""),
                        color = textMuted, style = MaterialTheme.typography.bodySmall,
                    )
                }
                OutlinedTextField(displayName.value, { displayName.value = it }, label = { Text("Anzeigename") },
                    singleLine = true, modifier = Modifier.fillMaxWidth())
                OutlinedTextField(password.value, { password.value = it }, label = { Text("Neues Passwort (leer = unverändert)") },
                    singleLine = true, modifier = Modifier.fillMaxWidth())
                CheckRow(admin, "Administrator")
                CheckRow(active, "Aktiv (nicht gesperrt)")
                CheckRow(skipIntro, "Intro automatisch überspringen")
                CheckRow(skipWatched, "Zufall überspringt Gesehenes")
                // Shown only when the user has a switch PIN. Otherwise clearPin stays false.
                if (user.hasSwitchPin) CheckRow(clearPin, "Wechsel-PIN entfernen")
                Text("Farbe", color = textMuted)
                FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    // Each THEMES entry destructures to an id, a label and an unused third value.
                    // The chip whose id matches the current theme is selected.
                    THEMES.forEach { (id, label, _) ->
                        FilterChip(selected = theme.value == id, onClick = { theme.value = id }, label = { Text(label) })
                    }
                }
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedTextField(movieLimit.value, { movieLimit.value = it }, label = { Text("Filme-Limit") },
                        singleLine = true, modifier = Modifier.weight(1f))
                    OutlinedTextField(seriesLimit.value, { seriesLimit.value = it }, label = { Text("Serien-Limit") },
                        singleLine = true, modifier = Modifier.weight(1f))
                }
                // An empty selection means the user can see all libraries.
                Text("Bibliotheken (keine gewählt = alle)", color = textMuted)
                libs.data?.forEach { l ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // Checking adds the id and unchecking removes it. The box's state comes
                        // from membership in chosen.
                        PlatformCheckbox(l.id in chosen, { if (it) chosen.add(l.id) else chosen.remove(l.id) })
                        Text(l.name)
                    }
                }
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // The reset button is offered only when TOTP is configured for this user.
                    if (user.totpConfigured) {
                        NOutlinedButton({ run("2FA von ${user.email} zurückgesetzt.") { resetTwoFactor(app, user) } }) {
                            Text("2FA zurücksetzen")
                        }
                    }
                    // On success the dialog closes with a message naming the deleted email.
                    NOutlinedButton({ run("${user.email} gelöscht.") { deleteUser(app, user) } }) { Text("Löschen") }
                }
                error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            }
        },
        confirmButton = {
            Button(onClick = {
                run("Gespeichert.") {
                    // The helper gets the state holders, so it reads the edited values. clearPin
                    // is passed even when its checkbox was hidden; it is then false.
                    saveUserChanges(app, user, chosen, password, admin, active, displayName, theme,
                        skipIntro, skipWatched, movieLimit, seriesLimit, clearPin)
                }
            }) { Text("Speichern") }
        },
        dismissButton = { TextButton(onClick = { onDone(null) }) { Text("Abbrechen") } },
    )
}

@Composable
private fun CheckRow(state: MutableState<Boolean>, label: String) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        PlatformCheckbox(state.value, { state.value = it })
        Text(label)
    }
}
