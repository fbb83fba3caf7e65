/*
 * Shows a modal dialog that collects a login in e-mail form, an optional first name, a password
 * and an admin flag, then posts them as a new user to the admin users endpoint. Each field's text
 * lives in remembered Compose state, so it survives recomposition while the dialog stays shown.
 * The confirm button runs the request in the dialog's own coroutine scope. On success, the caller
 * receives a status message through onDone. On an API error, the message appears in red under the
 * fields and the dialog stays open. Dismissing or pressing cancel only calls onDismiss and sends
 * nothing.
 */
package de.beltevia.media.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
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
import androidx.compose.ui.unit.dp
import de.beltevia.media.AppState
import de.beltevia.media.api.ApiException
import de.beltevia.media.api.UserCreate
import io.ktor.client.call.body
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonElement

@Composable
internal fun NewUserDialog(
    app: AppState,
    onDone: (String) -> Unit,
    onDismiss: () -> Unit,
) {
    // Every field is held in its own remembered state, and each keystroke writes the new value
    // back.
    var email by remember { mutableStateOf("") }
    var first by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var admin by remember { mutableStateOf(false) }
    // Null hides the error line; only the catch block below sets it.
    var error by remember { mutableStateOf<String?>(null) }
    // This scope is bound to the dialog's composition, so a request still running is cancelled
    // when the dialog leaves the screen.
    val scope = rememberCoroutineScope()
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Neuer Benutzer") },
        text = {
            Column(
                modifier = Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                OutlinedTextField(
                    value = email,
                    onValueChange = { email = it },
                    label = { Text("Benutzername (E-Mail-Format)") },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                )
                OutlinedTextField(
                    value = first,
                    onValueChange = { first = it },
                    label = { Text("Vorname (optional)") },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                )
                // The password length gates the confirm button together with a non-blank login: 7
                // characters keep it disabled, 8 enable it.
                OutlinedTextField(
                    value = password,
                    onValueChange = { password = it },
                    label = { Text("Passwort (min. 8)") },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                )
                Row(verticalAlignment = Alignment.CenterVertically) {
                    PlatformCheckbox(admin, { admin = it })
                    Text("Administrator")
                }
                error?.let {
                    Text(it, color = MaterialTheme.colorScheme.error)
                }
            }
        },
        confirmButton = {
            Button(
                enabled = email.isNotBlank() && password.length >= 8,
                onClick = {
                    scope.launch {
                        // Only ApiException is caught here, so a failed request shows its message
                        // inside the dialog.
                        try {
                            // An empty first name is sent as null
                            val body = UserCreate(
                                email.trim(),
                                first.trim().ifBlank { null },
                                password,
                                admin,
                            )
                            // The POST goes to the admin users path, and the lambda adds the JSON
                            // content type and the UserCreate body.
                            val r = app.api.send(
                                HttpMethod.Post,
                                "/api/admin/users",
                            ) {
                                contentType(ContentType.Application.Json)
                                setBody(body)
                            }
                            // A status outside 2xx becomes an ApiException carrying the status
                            // code and the server's error text, so it ends in the catch below, for
                            // example a 409 shows that text.
                            if (!r.status.isSuccess()) throw ApiException(r.status.value, app.api.errorText(r))
                            // The response is read as JSON and the result is discarded; only
                            // reaching the next line counts as success.
                            r.body<JsonElement>()
                            onDone("${email.trim()} angelegt.")
                        } catch (e: ApiException) {
                            // The dialog stays open with its inputs intact, so the user can
                            // correct them and press the button again.
                            error = e.message
                        }
                    }
                },
            ) { Text("Anlegen") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Abbrechen") } },
    )
}
