/*
 * Submits the request dialog: it builds a WishCreate from the dialog's states, POSTs it as JSON to
 * /api/wishes and passes a success message to onDone. A non-success status becomes an
 * ApiException, whose message is written to error. busy is set to false on every exit, including
 * other exceptions, which are not caught and propagate.
 */
package de.beltevia.media.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import de.beltevia.media.AppState
import de.beltevia.media.api.ApiException
import de.beltevia.media.api.ReqDetail
import de.beltevia.media.api.RequestForUser
import de.beltevia.media.api.Wish
import de.beltevia.media.api.WishCreate
import io.ktor.client.call.body
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import io.ktor.http.isSuccess

internal class RequestDialogSubmit(
    private val app: AppState,
    private val d: ReqDetail,
    private val isSeries: Boolean,
    private val chosen: SnapshotStateList<Int>,
    private val onDone: (String) -> Unit,
    private val future: MutableState<Boolean>,
    private val note: MutableState<String>,
    private val forUser: MutableState<RequestForUser?>,
    private val error: MutableState<String?>,
    private val busy: MutableState<Boolean>,
) {
    suspend fun submit() {
        try {
            // Seasons are sent sorted only for series, e.g. chosen [3, 1, 2] becomes [1, 2, 3].
            // For other media types seasons is null and futureSeasons is false. A note of only
            // whitespace is sent as null.
            val body = WishCreate(
                mediaType = d.mediaType, tmdbId = d.tmdbId,
                seasons = if (isSeries) chosen.sorted() else null,
                futureSeasons = isSeries && future.value,
                note = note.value.trim().ifBlank { null },
                // null = für mich.
                forUserId = forUser.value?.id,
            )
            val r = app.api.send(HttpMethod.Post, "/api/wishes") { contentType(ContentType.Application.Json); setBody(body) }
            if (!r.status.isSuccess()) throw ApiException(r.status.value, app.api.errorText(r))
            // The response is decoded as Wish and the value is dropped. A failed decode throws
            // before onDone runs.
            r.body<Wish>()
            val user = forUser.value
            onDone(
                when {
                    user != null -> "Für ${user.email} angefragt (offen, zählt nicht für seine Grenze)."
                    else -> "Anfrage gestellt. Du bekommst eine Mail, sobald sie bearbeitet ist."
                },
            )
        } catch (e: ApiException) {
            error.value = e.message
        } finally {
            busy.value = false
        }
    }
}
