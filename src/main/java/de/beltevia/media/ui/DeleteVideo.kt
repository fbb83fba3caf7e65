/*
 * Sends a DELETE for one admin video, with fromDisk as the files query parameter. A success status
 * runs onDeleted, and any other status turns into an ApiException whose message goes into error.
 */
package de.beltevia.media.ui

import androidx.compose.runtime.MutableState
import de.beltevia.media.AppState
import de.beltevia.media.api.AdminVideo
import de.beltevia.media.api.ApiException
import io.ktor.client.request.parameter
import io.ktor.http.HttpMethod
import io.ktor.http.isSuccess

/** Löscht ein Video; bei Erfolg [onDeleted]. */
internal suspend fun deleteVideo(
    app: AppState,
    v: AdminVideo,
    onDeleted: () -> Unit,
    fromDisk: MutableState<Boolean>,
    error: MutableState<String?>,
) {
    try {
        val resp = app.api.send(HttpMethod.Delete, "/api/admin/videos/${v.id}") {
            // The value is read once, when the request is built, and sent as files=true or
            // files=false.
            parameter("files", fromDisk.value)
        }
        // A failing status is thrown as ApiException so that the catch below handles it, and
        // onDeleted is then skipped.
        if (resp.status.isSuccess()) onDeleted()
        else throw ApiException(resp.status.value, app.api.errorText(resp))
    } catch (e: ApiException) {
        // Only ApiException is caught here, so other exceptions reach the caller.
        error.value = e.message
    }
}
