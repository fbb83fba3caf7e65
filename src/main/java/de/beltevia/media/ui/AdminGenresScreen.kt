/*
 * Admin page for creating, renaming and deleting genres, shown under the library sub-tabs. The
 * list is loaded through rememberLoad together with tick. Every change goes through genreAction,
 * which runs the API call, increments tick and app.refreshTick on success, and writes either the
 * success text or the error message into info. The two dialogs at the end open when rename or
 * delete is set to a genre. Each is closed by setting it back to null before its request starts.
 */
package de.beltevia.media.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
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
import androidx.compose.ui.unit.dp
import de.beltevia.media.AppState
import de.beltevia.media.api.ApiException
import de.beltevia.media.api.Genre
import de.beltevia.media.api.NameIn
import de.beltevia.media.textMuted
import kotlinx.coroutines.launch

/** Führt eine Genre-Änderung aus; Erfolg lädt die Liste neu, ein Fehler landet in [info]. */
private suspend fun genreAction(app: AppState, tick: MutableState<Int>, info: MutableState<String?>, done: String, call: suspend () -> Unit) {
    // call runs first; the counters and the success text are reached only if it returns without an
    // ApiException.
    try {
        call()
        // tick reloads this screen's list, and refreshTick lets other views pick up the change.
        tick.value++
        app.refreshTick++
        info.value = done
    } catch (e: ApiException) {
        // Only ApiException is caught; any other exception propagates out of genreAction.
        info.value = e.message
    }
}

/** Admin: Genres anlegen, umbenennen und löschen (Reiter „Genres“ unter Bibliotheken). */
@Composable
fun AdminGenresScreen() {
    val app = LocalApp.current
    val scope = rememberCoroutineScope()
    val tick = remember { mutableStateOf(0) }
    val info = remember { mutableStateOf<String?>(null) }
    var name by remember { mutableStateOf("") }
    var rename by remember { mutableStateOf<Genre?>(null) }
    var delete by remember { mutableStateOf<Genre?>(null) }
    // tick.value is passed along with the key, so each successful change reloads the genres.
    val state = rememberLoad("genres", tick.value) { app.api.get<List<Genre>>("/api/admin/genres") }
    Column(Modifier.fillMaxSize()) {
        LibrariesSubTabs(app, genres = true)
        LoadableContent(state) { genres ->
            Page("Genres", "Genres für Filme und Serien; Umbenennen ändert sie überall.") {
                item {
                    Padded {
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                            OutlinedTextField(name, { name = it }, label = { Text("Neues Genre") }, singleLine = true,
                                modifier = Modifier.weight(1f))
                            // The name is trimmed once before launching, so the request and the
                            // success text use the same value. Typing " Krimi " creates Krimi with
                            // the text „Krimi“ angelegt.
                            Button(enabled = name.isNotBlank(), onClick = {
                                val n = name.trim()
                                scope.launch {
                                    genreAction(app, tick, info, "„$n“ angelegt.") { app.api.post<NameIn, Genre>("/api/admin/genres", NameIn(n)) }
                                    // The field is cleared only when info holds exactly this
                                    // success text, so after a failure the typed name stays for
                                    // correction.
                                    if (info.value == "„$n“ angelegt.") name = ""
                                }
                            }) { Text("Anlegen") }
                        }
                    }
                }
                // Shows the result of the most recent action, success or error, until the next one
                // replaces it.
                info.value?.let { item { Padded { Text(it, color = textMuted) } } }
                if (genres.isEmpty()) item { Padded { Text("Noch keine Genres.", color = textMuted) } }
                // Rows are keyed by genre id, so a renamed genre keeps its row.
                items(genres, key = { it.id }) { g ->
                    Row(
                        Modifier.fillMaxWidth().padding(horizontal = LocalLayout.current.sidePadding),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        Column(Modifier.weight(1f)) {
                            Text(g.name)
                            Text("${g.count} Titel", color = textMuted, style = MaterialTheme.typography.bodySmall)
                        }
                        NOutlinedButton({ rename = g }) { Text("Umbenennen") }
                        NOutlinedButton({ delete = g }) { Text("Löschen") }
                    }
                }
            }
        }
    }
    // text is remembered per genre, so the field starts with the name of whichever genre opened
    // the dialog.
    rename?.let { g ->
        var text by remember(g) { mutableStateOf(g.name) }
        AlertDialog(
            onDismissRequest = { rename = null },
            title = { Text("Genre umbenennen") },
            text = { OutlinedTextField(text, { text = it }, label = { Text("Name") }, singleLine = true) },
            confirmButton = {
                Button(enabled = text.isNotBlank(), onClick = {
                    rename = null
                    scope.launch {
                        // The request and the success text both use the trimmed name, and the
                        // dialog is already closed at this point.
                        genreAction(app, tick, info, "Umbenannt in „${text.trim()}“.") {
                            app.api.patch<NameIn, Genre>("/api/admin/genres/${g.id}", NameIn(text.trim()))
                        }
                    }
                }) { Text("Speichern") }
            },
            dismissButton = { TextButton(onClick = { rename = null }) { Text("Abbrechen") } },
        )
    }
    // The warning shows the title count from the last load, so the admin sees how many titles lose
    // the genre.
    delete?.let { g ->
        AlertDialog(
            onDismissRequest = { delete = null },
            title = { Text("„${g.name}“ löschen?") },
            text = { Text("Das Genre verschwindet auch bei den ${g.count} Titeln, die es tragen.") },
            confirmButton = {
                Button(onClick = {
                    delete = null
                    scope.launch { genreAction(app, tick, info, "„${g.name}“ gelöscht.") { app.api.delete("/api/admin/genres/${g.id}") } }
                }) { Text("Löschen") }
            },
            dismissButton = { TextButton(onClick = { delete = null }) { Text("Abbrechen") } },
        )
    }
}
