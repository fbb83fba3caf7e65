/*
 * Reports a position of 0.0 for a video through the shared api client in AppState, then pushes the
 * player screen onto the app's navigation.
 */
package de.beltevia.media.ui

import de.beltevia.media.AppState
import de.beltevia.media.Screen
import de.beltevia.media.api.ApiException
import de.beltevia.media.api.Progress
import de.beltevia.media.api.ProgressIn
import de.beltevia.media.api.Video
import io.ktor.client.call.body
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import io.ktor.http.isSuccess

/** Puts a zero progress entry for the video, ignoring any failure, then opens the player. */
internal suspend fun sendProgressAndPlay(app: AppState, v: Video) {
    runCatching {
        val r = app.api.send(HttpMethod.Put, "/api/progress") {
            contentType(ContentType.Application.Json)
            setBody(ProgressIn(v.id, 0.0, false))
        }
        // A non-success status becomes an ApiException with the status code and error text, which
        // runCatching then captures.
        if (!r.status.isSuccess()) {
            throw ApiException(r.status.value, app.api.errorText(r))
        }
        // Decoding makes a malformed reply fail inside runCatching too; the decoded Progress is
        // discarded.
        r.body<Progress>()
    }
    // Runs whether the update succeeded or not.
    app.nav.push(Screen.Player(v.id))
}
