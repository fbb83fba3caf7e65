/*
 * Builds the settings UI for the per-user accent colour, for switching between accounts saved on
 * the device with an optional 4-digit PIN, and for logging the device out. Each section reads the
 * shared AppState, either from LocalApp or from a parameter. Input, dialog and error text live in
 * remembered Compose state. Network work runs in suspend helpers such as applyTheme, switchTo,
 * saveSwitchPin and resetSwitchPin, launched in a scope tied to the composition.
 * AccountSwitchSection embeds SavedAccountList, which asks for the PIN in a dialog before
 * switching to any account marked hasPin.
 */
package de.beltevia.media.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp

import de.beltevia.media.AppState
import de.beltevia.media.SavedAccount
import de.beltevia.media.ThemeState
import de.beltevia.media.addAccount
import de.beltevia.media.savedAccounts
import de.beltevia.media.switchTo
import de.beltevia.media.textMuted
import de.beltevia.media.themeColor
import de.beltevia.media.THEMES
import de.beltevia.media.api.ApiException

import kotlinx.coroutines.launch

/** Farbdesign: Akzentfarbe pro Nutzer, wird geräteübergreifend
 *  gespeichert und wirkt sofort. */
@Composable
fun ThemeSection() {
    val app = LocalApp.current
    val scope = rememberCoroutineScope()
    val error = remember { mutableStateOf<String?>(null) }
    // Falls back to "rot" when there is no logged-in user. This id decides which swatch gets the
    // coloured border instead of the faint one.
    val current = app.me?.theme ?: "rot"

    Text("Farbdesign", fontWeight = FontWeight.Bold)
    Text(
        "Akzentfarbe für Knöpfe, Haken, Fortschritt und Markierungen – " +
            "gilt auf allen deinen Geräten.",
        color = textMuted,
        style = MaterialTheme.typography.bodySmall,
    )

    FlowRow(
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // Each THEMES entry is destructured into an id, a display name and a colour, and becomes
        // one clickable swatch.
        THEMES.forEach { (id, name, color) ->
            val active = current == id
            Column(
                Modifier.width(76.dp)
                    .clip(RoundedCornerShape(12.dp))
                    .border(
                        1.5.dp,
                        if (active) color else Color(0x22FFFFFF),
                        RoundedCornerShape(12.dp),
                    )
                    .clickable {
                        // The theme id from before the change is read first. It is passed to
                        // applyTheme along with the new id and the error holder.
                        val before = app.me?.theme
                        // The accent is set before the coroutine starts, so the recolouring does
                        // not wait for applyTheme to finish.
                        ThemeState.accent = color  // sofort übernehmen
                        scope.launch { applyTheme(app, id, before, error) }
                    }
                    .padding(8.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                Box(Modifier.size(34.dp).clip(CircleShape).background(color))
                Text(
                    name,
                    color = if (active) Color.White else textMuted,
                    style = MaterialTheme.typography.labelMedium,
                )
            }
        }
    }
    // Only applyTheme writes this holder, so it shows the outcome of the last swatch tap.
    error.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
}

/** Runder Avatar mit dem Anfangsbuchstaben in der Konto-Farbe. */
@Composable
private fun AccountDot(name: String, color: Color) {
    Box(
        Modifier.size(34.dp).clip(CircleShape).background(color),
        contentAlignment = Alignment.Center,
    ) {
        // Shows the first character of the trimmed name, in upper case. For example, "  anna"
        // shows "A". A blank name shows no letter, only the coloured circle.
        Text(
            name.trim().take(1).uppercase(),
            color = Color.White,
            fontWeight = FontWeight.Bold,
        )
    }
}

/** Liste der gespeicherten Konten (tippen = wechseln). */
@Composable
fun SavedAccountList(app: AppState, onChanged: () -> Unit = {}) {
    val scope = rememberCoroutineScope()
    // The remember block runs once, so this list is a snapshot taken at the first composition. It
    // changes only when reassigned, as the remove button does after it writes the store.
    var accounts by remember { mutableStateOf(app.savedAccounts) }
    // Konto, für das gerade die PIN-Eingabe offen ist.
    var pinFor by remember { mutableStateOf<SavedAccount?>(null) }
    val error = remember { mutableStateOf<String?>(null) }

    accounts.forEach { a ->
        Row(
            Modifier.fillMaxWidth()
                .clip(RoundedCornerShape(10.dp))
                .clickable {
                    // Clears the previous message so that a stale error does not appear in the PIN
                    // dialog or under the list.
                    error.value = null
                    // An account with a PIN only opens the dialog. Without a PIN, the switch
                    // starts right away and passes null as the PIN.
                    if (a.hasPin) pinFor = a
                    else scope.launch {
                        try {
                            app.switchTo(a, null)
                            pinFor = null
                        } catch (e: ApiException) {
                            // Only ApiException is caught and turned into text. Any other
                            // exception is not handled here.
                            error.value = e.message
                        }
                    }
                }
                .padding(8.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // When displayName is null, the email is used both for the avatar letter and for the
            // title. The avatar colour comes from the account's own saved theme, not from the
            // current accent.
            AccountDot(a.displayName ?: a.email, themeColor(a.theme))
            Column(Modifier.weight(1f)) {
                Text(a.displayName ?: a.email)
                Text(
                    if (a.hasPin) "🔒 mit PIN" else a.email,
                    color = textMuted,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            // Removes every stored entry with this id, then re-reads the store so the list matches
            // what was written. Its session is logged out on the server in the background, and
            // onChanged fires without waiting for it.
            TextButton(onClick = {
                app.savedAccounts =
                    app.savedAccounts.filterNot { it.id == a.id }
                accounts = app.savedAccounts
                scope.launch { logoutSavedAccount(app, a) }
                onChanged()
            }) { Text("✕") }
        }
    }

    // The dialog is shown while pinFor is set. Otherwise the run branch shows any error below the
    // list.
    pinFor?.let { a ->
        val pin = remember { mutableStateOf("") }
        AlertDialog(
            onDismissRequest = { pinFor = null },
            title = { Text("PIN für ${a.displayName ?: a.email}") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    OutlinedTextField(
                        value = pin.value,
                        onValueChange = { pin.value = it.filter(Char::isDigit).take(4) },
                        label = { Text("4 Ziffern") },
                        singleLine = true,
                        visualTransformation = PasswordVisualTransformation(),
                        keyboardOptions = KeyboardOptions(
                            keyboardType = KeyboardType.NumberPassword
                        ),
                    )
                    error.value?.let {
                        Text(it, color = MaterialTheme.colorScheme.error)
                    }
                }
            },
            confirmButton = {
                TextButton(
                    enabled = pin.value.length == 4,
                    onClick = {
                        scope.launch {
                            try {
                                // On success the dialog closes. On ApiException it stays open with
                                // the typed PIN, and the message appears inside it.
                                app.switchTo(a, pin.value)
                                pinFor = null
                            } catch (e: ApiException) {
                                error.value = e.message
                            }
                        }
                    },
                ) { Text("Wechseln") }
            },
            dismissButton = { TextButton(onClick = { pinFor = null }) { Text("Abbrechen") } },
        )
    } ?: run {
        // Fehler ohne offenen PIN-Dialog.
        error.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
    }
}

/** Account-Switcher: Mehrere Konten auf dem Gerät, schneller
 *  Wechsel ohne Passwort/TOTP, plus PIN-Vorstufe. */
@Composable
fun AccountSwitchSection(onLoggedOut: () -> Unit) {
    val app = LocalApp.current
    val scope = rememberCoroutineScope()

    Text("Benutzerwechsel", fontWeight = FontWeight.Bold)
    Text(
        "Mehrere Konten auf einem Gerät: jedes meldet sich einmal an, " +
            "danach wechselst du hier ohne Passwort und Code. Mit einer " +
            "PIN fragt der Wechsel zu deinem Konto erst die 4 Ziffern ab.",
        color = textMuted,
        style = MaterialTheme.typography.bodySmall,
    )

    // No onChanged is passed, so removing an account triggers nothing beyond the list's own
    // update.
    SavedAccountList(app)

    // Runs addAccount directly in the click handler rather than in the coroutine scope.
    NOutlinedButton(
        onClick = { app.addAccount() },
        modifier = Modifier.fillMaxWidth(),
    ) { Text("Konto hinzufügen") }

    // ─── Eigene PIN ───
    val pin = remember { mutableStateOf("") }
    val info = remember { mutableStateOf<String?>(null) }
    // Treated as false when no user is loaded. That also switches the button label to "Setzen" and
    // hides the delete button.
    val has = app.me?.hasSwitchPin ?: false
    Text(
        if (has) "Für dein Konto ist eine PIN gesetzt."
        else "Für dein Konto ist keine PIN gesetzt.",
        color = textMuted, style = MaterialTheme.typography.bodySmall,
    )
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // Uses the same digit-only, four-character filter as the PIN dialog, so the save button is
        // enabled exactly when four digits are present.
        OutlinedTextField(
            value = pin.value,
            onValueChange = { pin.value = it.filter(Char::isDigit).take(4) },
            modifier = Modifier.width(140.dp),
            label = { Text("4 Ziffern") },
            singleLine = true,
            visualTransformation = PasswordVisualTransformation(),
            keyboardOptions = KeyboardOptions(
                keyboardType = KeyboardType.NumberPassword
            ),
        )
        // Enabled only with exactly 4 digits. The state holders are passed in so saveSwitchPin can
        // write to the field and the message.
        NOutlinedButton(
            onClick = { scope.launch { saveSwitchPin(app, pin, info) } },
            enabled = pin.value.length == 4,
        ) { Text(if (has) "Ändern" else "Setzen") }
        // Deleting is offered only while the loaded user reports a PIN. The row updates after
        // resetSwitchPin changes app.me.
        if (has) {
            TextButton(onClick = { scope.launch { resetSwitchPin(app, info) } }) {
                Text("PIN löschen")
            }
        }
    }
    // Shared by saveSwitchPin and resetSwitchPin. It shows whichever of them last wrote a message,
    // in muted colour rather than error colour.
    info.value?.let { Text(it, color = textMuted) }

    // ─── Abmelden ───
    Button(
        onClick = { scope.launch { accountButtonLogout(app, onLoggedOut) } },
        modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
    ) { Text("Dieses Gerät abmelden") }
}
