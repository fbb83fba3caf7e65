/*
 * Creates a user list with the given name by posting it as JSON, then always bumps the app's
 * refresh counter so views reload.
 */
package de.beltevia.media.ui

import de.beltevia.media.AppState
import de.beltevia.media.api.ApiException
import de.beltevia.media.api.NameIn
import de.beltevia.media.api.UserList
import io.ktor.client.call.body
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import io.ktor.http.isSuccess

internal suspend fun addUserList(app: AppState, name: String) {
    runCatching {
        val r = app.api.send(HttpMethod.Post, "/api/lists") {
            contentType(ContentType.Application.Json)
            setBody(NameIn(name))
        }
        // A non-success status becomes an ApiException with the status code and server error text;
        // runCatching absorbs it, so callers never see failures.
        if (!r.status.isSuccess()) throw ApiException(r.status.value, app.api.errorText(r))
        r.body<UserList>()
    }
    // Refresh whether or not the request succeeded
    app.refreshTick++
}
