package de.beltevia.media.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import de.beltevia.media.AppState
import de.beltevia.media.api.AppRelease
import de.beltevia.media.api.Library
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch

// ── Hauptscreen ─────────────────────────────────────────────────────────────

@OptIn(ExperimentalLayoutApi::class)
@Composable
fun ProfileScreen(onLoggedOut: () -> Unit) {
    val app: AppState = LocalApp.current
    // Launched writes are bound to this composition and are cancelled when the screen leaves it.
    val scope = rememberCoroutineScope()
    // Read from app.directPlay only on first composition. Later changes made elsewhere are not
    // picked up, and the value is not kept across recreation.
    var direct by remember { mutableStateOf(app.directPlay) }

    Column {
        val tabPairs = listOf(
            "konto" to "Konto", "passwort" to "Sicherheit", "darstellung" to "Darstellung",
            "wiedergabe" to "Wiedergabe", "bibliotheken" to "Bibliotheken", "app" to "App",
        )
        // Saveable, so the chosen tab survives recreation. The value must be one of the keys in
        // tabPairs.
        var tab by rememberSaveable { mutableStateOf("konto") }
        // Tab-Auswahl als Chip-Zeile: Schlüssel → Beschriftung
        FlowRow {
            tabPairs.forEach { (k, l) ->
                FilterChip(
                    selected = tab == k,
                    onClick = { tab = k },
                    label = { Text(l) },
                )
            }
        }

        // Direktwiedergabe: lokal setzen und an den App-Zustand weitergeben
        Switch(
            checked = direct,
            onCheckedChange = {
                direct = it
                app.directPlay = it
            },
        )

        var skipWatched by remember { mutableStateOf(app.skipWatched) }
        var prefError by remember { mutableStateOf<String?>(null) }
        // Bei Fehlschlag wird der Schalter zurückgesetzt und der Fehler angezeigt
        Switch(
            checked = skipWatched,
            onCheckedChange = { v ->
                skipWatched = v
                prefError = null
                scope.launch {
                    // CancellationException is rethrown so that leaving the screen cancels the
                    // write without flipping the switch back or showing an error. A message-less
                    // exception shows "?".
                    try { app.setSkipWatched(v) }
                    catch (c: CancellationException) { throw c }
                    catch (ex: Exception) { skipWatched = !v; prefError = ex.message ?: "?" }
                }
            },
        )

        var skipIntro by remember { mutableStateOf(app.skipIntro) }
        Switch(
            checked = skipIntro,
            onCheckedChange = { v ->
                skipIntro = v
                prefError = null
                scope.launch {
                    // Both switches share prefError, so any toggle clears an earlier error and the
                    // last failure is the one shown.
                    try { app.setSkipIntro(v) }
                    catch (c: CancellationException) { throw c }
                    catch (ex: Exception) { skipIntro = !v; prefError = ex.message ?: "?" }
                }
            },
        )
        prefError?.let { Text(it) }

        var updateText by remember { mutableStateOf<String?>(null) }
        var found by remember { mutableStateOf<AppRelease?>(null) }
    }
}

@Composable
fun LibraryOrderSection() {
    var libs by remember { mutableStateOf<List<Library>>(emptyList()) }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    error?.let { Text(it) }
}
