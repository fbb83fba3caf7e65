package de.beltevia.media.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import de.beltevia.media.DeviceKind
import de.beltevia.media.Screen
import de.beltevia.media.api.AppRelease
import de.beltevia.media.appVersionCode
import de.beltevia.media.appVersionName
import de.beltevia.media.deviceCaps
import de.beltevia.media.platformName
import de.beltevia.media.textMuted
import de.beltevia.media.updateManifest
import kotlinx.coroutines.launch

// Profile page with tabs for account, password, appearance, playback, libraries and app info.
@Composable
fun ProfileScreen(onLoggedOut: () -> Unit) {
    val app = LocalApp.current
    val layout = LocalLayout.current
    val scope = rememberCoroutineScope()
    // This is a local copy of app.directPlay so that the switch recomposes. The switch updates
    // both the copy and the app value together.
    val direct = remember { mutableStateOf(app.directPlay) }
    // Device capabilities are detected once and then reused on recomposition.
    val caps = remember { deviceCaps() }
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(layout.sidePadding).widthIn(max = 700.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        Text("Profil", style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
        Text(app.me?.email ?: "", style = MaterialTheme.typography.titleMedium)

        // Reminder when a password change is due
        app.me?.passwordChangeDeadline?.let { deadline ->
            Text(
                "Bitte ändere dein Passwort bis ${deadline.take(10)} (Profil → Sicherheit).",
                color = MaterialTheme.colorScheme.error,
            )
        }
        if (app.me?.isAdmin == true) {
            Button({ app.nav.push(Screen.AdminHome) }, Modifier.fillMaxWidth()) { Text("Verwaltung") }
        }
        NOutlinedButton(
            { app.nav.push(Screen.Suggestions) },
            Modifier.fillMaxWidth(),
        ) { Text("🔮 Vorschläge – Was passt heute?") }

        // Sections as tabs
        var tab by rememberSaveable { mutableStateOf("konto") }
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            listOf(
                "konto" to "👤 Konto",
                "passwort" to "🔑 Passwort",
                "darstellung" to "🎨 Darstellung",
                "wiedergabe" to "🎬 Wiedergabe",
                "bibliotheken" to "📚 Bibliotheken",
                "app" to "ℹ App",
            ).forEach { (key, label) ->
                FilterChip(
                    tab == key,
                    { tab = key },
                    label = { Text(label) },
                    leadingIcon = null,
                )
            }
        }
        HorizontalDivider()

        // Account: display name and account switching
        if (tab == "konto") {
            DisplayNameEditor()
            HorizontalDivider()
            AccountSwitchSection(onLoggedOut)
        }

        // Password and recovery codes
        if (tab == "passwort") {
            ChangePasswordSection(onLoggedOut)
            HorizontalDivider()
            RecoveryCodesSection()
        }

        // Appearance
        if (tab == "darstellung") ThemeSection()

        // Playback: direct play, detected codecs, quality and subtitle preferences
        if (tab == "wiedergabe") { Text("Wiedergabe", fontWeight = FontWeight.Bold)
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Text("Direkt abspielen, wenn möglich")
                    Text(
                        "Das Gerät spielt Dateien selbst ab, statt sie vom Server umwandeln zu lassen (besseres Bild, weniger Last). Bei Problemen ausschalten.",
                        color = textMuted, style = MaterialTheme.typography.bodySmall,
                    )
                }
                // The new value is kept in the app setting only; no server call is made here.
                Switch(direct.value, {
                    direct.value = it
                    app.directPlay = it
                })
            }
            Text(
                "Kann direkt: Bild ${caps.videoCodecs.sorted().joinToString(", ")}" +
                    (if (caps.tenBit) " (auch 10 Bit)" else "") +
                    "; Ton ${caps.audioCodecs.sorted().joinToString(", ")}",
                color = textMuted, style = MaterialTheme.typography.bodySmall,
            )
            Text(
                "Qualität: ${if (app.qualityPref == "auto") "Auto" else app.qualityPref} · " +
                    "Untertitel: ${
                        when {
                            app.subtitlePref == "off" -> "aus"
                            app.subtitlePref.startsWith("lang:") ->
                                languageName(app.subtitlePref.removePrefix("lang:"))
                            else -> "automatisch (erzwungene)"
                        }
                    } – im Player änderbar, wird gemerkt.",
                color = textMuted, style = MaterialTheme.typography.bodySmall,
            )

            // Random playback: skip watched titles, stored as preference
            HorizontalDivider()
            Text("🎲 Zufallswiedergabe", fontWeight = FontWeight.Bold)
            // This is read from app.me once, when the playback tab is composed. It defaults to
            // true when no user is loaded. Leaving the tab drops this state, so coming back reads
            // app.me again.
            var skipWatched by remember { mutableStateOf(app.me?.randomSkipWatched ?: true) }
            // This one error holder is shared by both preference switches. Toggling either switch
            // clears it, and a failure from either one is shown below the random-playback row.
            var prefError by remember { mutableStateOf<String?>(null) }
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Text("Gesehenes überspringen")
                    Text(
                        "Zufallsfilme nur aus Filmen, die du noch nicht gesehen hast. Beim Start lässt sich das jedes Mal umschalten.",
                        color = textMuted, style = MaterialTheme.typography.bodySmall,
                    )
                }
                Switch(
                    skipWatched,
                    {
                        // The switch flips at once, before the server answers. previous is kept so
                        // that a failed save can put the old value back.
                        val previous = skipWatched
                        skipWatched = it
                        prefError = null
                        scope.launch {
                            try {
                                // The server returns the updated user, which replaces app.me, so
                                // other screens reading app.me see the new preference.
                                app.me = app.api.setRandomSkipWatched(it)
                            } catch (e: Exception) {
                                skipWatched = previous
                                prefError = e.message ?: "Speichern fehlgeschlagen"
                            }
                        }
                    },
                )
            }
            prefError?.let { Text(it, color = MaterialTheme.colorScheme.error) }

            // Intro & credits: skip intros automatically
            HorizontalDivider()
            Text("⏭ Intro & Abspann", fontWeight = FontWeight.Bold)
            // Same pattern as skipWatched, but it defaults to false when no user is loaded.
            var skipIntro by remember { mutableStateOf(app.me?.skipIntroAuto ?: false) }
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Text("Intros automatisch überspringen")
                    Text(
                        "Sonst zeigt der Player während des Intros „Intro überspringen“. Ab dem Abspann kommt „Nächste Folge“.",
                        color = textMuted, style = MaterialTheme.typography.bodySmall,
                    )
                }
                Switch(
                    skipIntro,
                    {
                        val previous = skipIntro
                        skipIntro = it
                        prefError = null
                        scope.launch {
                            try {
                                app.me = app.api.setSkipIntro(it)
                            } catch (e: Exception) {
                                skipIntro = previous
                                prefError = e.message ?: "Speichern fehlgeschlagen"
                            }
                        }
                    },
                )
            }
        }
        // Library order
        if (tab == "bibliotheken") LibraryOrderSection()

        // About: version, server, updates
        if (tab == "app") { Text("Über die App", fontWeight = FontWeight.Bold)
            // This covers every DeviceKind. Adding a new kind requires a branch here.
            val kind = when (layout.kind) {
                DeviceKind.PHONE -> "Smartphone"; DeviceKind.TABLET -> "Tablet"; DeviceKind.DESKTOP -> "Computer"
            }
            Text(
                "Beltevia Media $appVersionName (Build $appVersionCode) · $platformName · erkannt als $kind",
                color = textMuted,
            )
            Text("Server: ${app.api.baseUrl}", color = textMuted)
            var updateText by remember { mutableStateOf<String?>(null) }
            var found by remember { mutableStateOf<AppRelease?>(null) }
            // Both dialog callbacks only close the dialog by clearing found.
            found?.let { f -> UpdateDialog(f, { found = null }, { found = null }) }
            // Without an update manifest there is no in-app check, and updates are pointed to the
            // store.
            if (updateManifest == null) {
                Text("Updates kommen über den Microsoft Store.", color = textMuted)
            } else {
                NOutlinedButton(
                    {
                        scope.launch {
                            // The status text is set before the request, so it shows while the
                            // check is running.
                            updateText = "Suche …"
                            try {
                                val n = app.api.latestRelease()
                                // A release is offered only when its version compares greater than
                                // appVersionName. A null result or an equal or lower version
                                // leaves found null and shows the up-to-date message instead.
                                found = if (n == null || n.version.compareTo(appVersionName) <= 0) {
                                    updateText = "Bereits aktuell (Version $appVersionName)."; null
                                } else n
                            } catch (e: Exception) {
                                updateText = e.message ?: "Prüfung fehlgeschlagen"
                            }
                        }
                    },
                ) { Text("🔄 Nach Updates suchen") }
            }
            updateText?.let { Text(it, color = textMuted) }
            // Release notes are always reachable, even when up to date
            NOutlinedButton({ app.nav.push(Screen.Changelog) }) { Text("Was ist neu?") }
        }
    }
}
