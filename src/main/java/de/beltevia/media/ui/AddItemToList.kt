/*
 * Sends the target's id as JSON to the chosen list's items endpoint. It turns the outcome into a
 * short note in the shared state, which stays visible for 900 ms before onDismiss closes the menu.
 */
package de.beltevia.media.ui

import androidx.compose.runtime.MutableState
import de.beltevia.media.AppState
import de.beltevia.media.api.ApiException
import de.beltevia.media.api.ListItemIn
import de.beltevia.media.api.UserList
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import kotlinx.coroutines.delay

/** Ein Element zu einer Liste hinzufügen; Hinweis kurz anzeigen, dann zu. */
internal suspend fun addItemToList(
    app: AppState,
    list: UserList,
    target: MenuTarget,
    onDismiss: () -> Unit,
    note: MutableState<String?>,
) {
    val msg = try {
        val api = app.api
        val r = api.send(HttpMethod.Post, "/api/lists/${list.id}/items") {
            contentType(ContentType.Application.Json)
            setBody(ListItemIn(target.id))
        }
        // A non-success status is thrown so it reaches the same catch as transport errors and
        // gives the failure note.
        if (!r.status.isSuccess()) throw ApiException(r.status.value, api.errorText(r))
        "Zu „${list.name}“ hinzugefügt."
    } catch (e: Exception) {
        "Hinzufügen hat nicht geklappt."
    }
    note.value = msg
    delay(900)
    onDismiss()
}
