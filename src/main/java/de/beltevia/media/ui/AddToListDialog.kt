/*
 * Lets the user put one video into one of their lists, either an existing one or a new one named
 * in the text field. The lists load once when the dialog appears. Picking a list posts the video
 * through addToListDialogAdd, while the confirm button hands the typed name to addToListRequest.
 * Both paths share the error state, which is cleared before each attempt and filled from an
 * ApiException, and both end by calling onClose with a message; cancelling calls onClose with an
 * empty string.
 */
package de.beltevia.media.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import de.beltevia.media.AppState
import de.beltevia.media.api.ApiException
import de.beltevia.media.api.ListItemIn
import de.beltevia.media.api.UserList
import de.beltevia.media.textMuted

import io.ktor.http.HttpMethod
import io.ktor.http.isSuccess

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Legt [videoId] in die Liste [listId]; danach schließt [onClose] den Dialog mit einer Meldung. */
internal fun CoroutineScope.addToListDialogAdd(
    app: AppState,
    videoId: String,
    onClose: (String) -> Unit,
    error: MutableState<String?>,
    listId: String,
    listName: String,
) {
    launch {
        try {
            // send returns the raw response instead of throwing, so the status has to be checked
            // here.
            val r = app.api.send(HttpMethod.Post, "/api/lists/$listId/items", AddToListItemPostBlock(ListItemIn(videoId)))
            // A failed status becomes an ApiException carrying the server's error text, so it
            // lands in the same catch as other API failures.
            if (!r.status.isSuccess()) throw ApiException(r.status.value, app.api.errorText(r))
            // refreshTick is bumped before closing so that views watching it reload. For a list
            // named Krimis, onClose then receives Zu „Krimis“ hinzugefügt.
            app.refreshTick++
            onClose("Zu „$listName“ hinzugefügt.")
        } catch (e: ApiException) {
            // The dialog stays open and shows this text below the field; only ApiException is
            // caught here.
            error.value = e.message
        }
    }
}

/** Dialog „Zu einer Liste hinzufügen“: eine vorhandene Liste wählen oder eine neue anlegen. */
@Composable
fun AddToListDialog(videoId: String, onClose: (String) -> Unit) {
    val app = LocalApp.current
    val scope = rememberCoroutineScope()
    val lists = remember { mutableStateOf<List<UserList>>(emptyList()) }
    val newName = remember { mutableStateOf("") }
    val error = remember { mutableStateOf<String?>(null) }
    // Keyed on Unit, the load runs once each time the dialog opens, not on every recomposition.
    LaunchedEffect(Unit) { loadUserLists(app, lists) }
    AlertDialog(
        onDismissRequest = { onClose("") },
        title = { Text("Zu einer Liste hinzufügen") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                // This also shows while the first load is still running, because lists starts
                // empty.
                if (lists.value.isEmpty()) Text("Noch keine Liste.", color = textMuted)
                lists.value.forEach { l ->
                    TextButton(onClick = { error.value = null; scope.addToListDialogAdd(app, videoId, onClose, error, l.id, l.name) },
                        modifier = Modifier.fillMaxWidth()) { Text("${l.name} (${l.itemCount})") }
                }
                OutlinedTextField(newName.value, { newName.value = it }, singleLine = true,
                    label = { Text("Neue Liste") }, modifier = Modifier.fillMaxWidth())
                error.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            }
        },
        confirmButton = {
            TextButton(onClick = {
                error.value = null
                scope.launch { addToListRequest(app, newName, scope, videoId, onClose, error) }
            }, enabled = newName.value.isNotBlank()) { Text("Anlegen und hinzufügen") }
        },
        dismissButton = { TextButton(onClick = { onClose("") }) { Text("Abbrechen") } },
    )
}
