/*
 * Creates a user list from the trimmed dialog name, then passes the new list's id and name,
 * together with the video id, to addToListDialogAdd in the given scope. API failures land in the
 * error state.
 */
package de.beltevia.media.ui

import androidx.compose.runtime.MutableState

import de.beltevia.media.AppState
import de.beltevia.media.api.ApiException
import de.beltevia.media.api.NameIn
import de.beltevia.media.api.UserList

import io.ktor.client.call.body
import io.ktor.http.HttpMethod
import io.ktor.http.isSuccess

import kotlinx.coroutines.CoroutineScope

internal suspend fun addToListRequest(
    app: AppState,
    newName: MutableState<String>,
    scope: CoroutineScope,
    videoId: String,
    onClose: (String) -> Unit,
    error: MutableState<String?>,
) {
    try {
        // Trimming means an input like "  Watch later " is sent as "Watch later".
        val r = app.api.send(HttpMethod.Post, "/api/lists", AddToListPostBlock(NameIn(newName.value.trim())))
        // Any non-success status becomes an ApiException, so the catch below shows it. Exceptions
        // of other types propagate out of this function.
        if (!r.status.isSuccess()) throw ApiException(r.status.value, app.api.errorText(r))
        val created = r.body<UserList>()
        scope.addToListDialogAdd(app, videoId, onClose, error, created.id, created.name)
    } catch (e: ApiException) {
        error.value = e.message
    }
}
