/*
 * Shows one user list and lets the user rename it, delete it or remove single titles from it. The
 * list detail comes from `rememberLoad`, which receives the list id and the current value of
 * `tick`. `LoadableContent` then draws a header row, a hint line and one grid cell per item. Three
 * independent pieces of local state (`renaming`, `confirmDelete`, `removeItem`) each open their
 * own dialog. Confirming a dialog clears that state first and then launches the matching action in
 * the screen's coroutine scope.
 */
package de.beltevia.media.ui

import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import de.beltevia.media.api.ListVideo
import de.beltevia.media.api.UserListDetail
import de.beltevia.media.textMuted

import kotlinx.coroutines.launch

/** Kurzes Tippen ruft [onShort] auf, langes Drücken [onLong]. */
fun Modifier.longPress(onShort: () -> Unit, onLong: () -> Unit): Modifier =
    combinedClickable(onClick = onShort, onLongClick = onLong)

/** Eine eigene Liste: ihre Titel als Raster; umbenennen, löschen, langes Drücken entfernt einen Titel. */
@Composable
fun UserListScreen(id: String) {
    val app = LocalApp.current
    val scope = rememberCoroutineScope()
    val side = LocalLayout.current.sidePadding
    // `tick` stays a `MutableState` object, not a delegated var, because the same object goes to
    // the rename and remove actions. Its current value is one of the load's arguments.
    val tick = remember { mutableStateOf(0) }
    // Passed as an object into `UserListItemContent`, so item cells can set it. A non-null value
    // opens the remove dialog further down.
    val removeItem = remember { mutableStateOf<ListVideo?>(null) }
    // `null` means the rename dialog is closed; otherwise it holds the text currently in the
    // field.
    var renaming by remember { mutableStateOf<String?>(null) }
    var confirmDelete by remember { mutableStateOf(false) }
    // The arguments `"list"`, `id` and `tick.value` are the load's inputs, so a different list id
    // or a changed tick value gives a fresh request to `/api/lists/$id`.
    val state = rememberLoad("list", id, tick.value) { app.api.get<UserListDetail>("/api/lists/$id") }
    LoadableContent(state) { list ->
        val items = list.items
        // Remembered on `items` and `app`, so the cell content is only rebuilt when the loaded
        // item list or the app object changes, not on every recomposition.
        val gridItem = remember(items, app) { UserListItemContent(items, app, removeItem) }
        BoxWithConstraints(Modifier.fillMaxSize()) {
            LazyVerticalGrid(
                gridCells(maxWidth),
                contentPadding = PaddingValues(start = side, end = side, top = 12.dp, bottom = 24.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp),
            ) {
                // `maxLineSpan` makes the header take a whole grid row, however many columns
                // `gridCells(maxWidth)` produced.
                item(key = "header", span = { GridItemSpan(maxLineSpan) }) {
                    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                        Text(list.name, style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold,
                            modifier = Modifier.weight(1f))
                        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            NOutlinedButton(onClick = { renaming = list.name }) { Text("Umbenennen") }
                            NOutlinedButton(onClick = { confirmDelete = true }) { Text("Löschen") }
                        }
                    }
                }
                item(key = "hint", span = { GridItemSpan(maxLineSpan) }) {
                    // An empty list explains how titles get added; otherwise the count is shown.
                    // For example, 3 items show "3 Titel · lange drücken zum Entfernen".
                    Text(
                        if (items.isEmpty()) "Noch leer. Titel kommen über ihr Menü („Zu einer Watchlist hinzufügen“) hierher."
                        else "${items.size} Titel · lange drücken zum Entfernen",
                        color = textMuted, style = MaterialTheme.typography.bodySmall,
                    )
                }
                // Keys come from each video's `id`, so grid cells keep their identity when an item
                // is removed and the list reloads.
                items(
                    items.size,
                    key = ItemKeyAt<ListVideo>({ it.id }, items),
                    contentType = ItemContentTypeAt<ListVideo>(ListVideoNullContentType, items),
                ) { index -> gridItem(this, index) }
            }
        }
    }

    // The field writes every keystroke back into `renaming`. Save is disabled for blank text and
    // sends the trimmed name, so "  Filme " is saved as "Filme". `renaming` is cleared before the
    // launch, so the dialog closes at once.
    renaming?.let { name ->
        AlertDialog(
            onDismissRequest = { renaming = null },
            title = { Text("Liste umbenennen") },
            text = { OutlinedTextField(name, { renaming = it }, singleLine = true, label = { Text("Name") }) },
            confirmButton = {
                TextButton(onClick = {
                    renaming = null
                    scope.launch { RenameListAction(app, id, name.trim(), tick).run() }
                }, enabled = name.isNotBlank()) { Text("Speichern") }
            },
            dismissButton = { TextButton(onClick = { renaming = null }) { Text("Abbrechen") } },
        )
    }
    if (confirmDelete) {
        AlertDialog(
            onDismissRequest = { confirmDelete = false },
            title = { Text("Liste löschen?") },
            text = { Text("Die Liste wird gelöscht; die Titel selbst bleiben in der Bibliothek.") },
            confirmButton = {
                TextButton(onClick = {
                    confirmDelete = false
                    scope.launch { DeleteListAction(app, id).run() }
                }) { Text("Löschen") }
            },
            dismissButton = { TextButton(onClick = { confirmDelete = false }) { Text("Abbrechen") } },
        )
    }
    // Opens for whichever video an item cell stored in `removeItem`. Both buttons and dismissal
    // reset it to `null`.
    removeItem.value?.let { video ->
        AlertDialog(
            onDismissRequest = { removeItem.value = null },
            title = { Text("Aus der Liste entfernen?") },
            text = { Text("„${video.title}“ wird aus dieser Liste entfernt.") },
            confirmButton = {
                TextButton(onClick = {
                    removeItem.value = null
                    scope.launch { DeleteListItemAction(app, id, video, tick).run() }
                }) { Text("Entfernen") }
            },
            dismissButton = { TextButton(onClick = { removeItem.value = null }) { Text("Abbrechen") } },
        )
    }
}
