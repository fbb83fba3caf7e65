/*
 * Sends a vote on a menu target as a JSON PUT and then bumps the app's shared tick counter.
 */
package de.beltevia.media.ui

import de.beltevia.media.AppState
import de.beltevia.media.api.ApiException
import de.beltevia.media.api.VoteIn
import io.ktor.http.HttpMethod
import io.ktor.http.isSuccess

internal suspend fun sendVote(app: AppState, target: MenuTarget, v: Int) {
    runCatching {
        val vote = VoteIn(target.kind, target.id, v)
        val response = app.api.send(HttpMethod.Put, "/api/recommendations/vote", VoteRequestBlock(vote))
        if (!response.status.isSuccess()) throw ApiException(response.status.value, app.api.errorText(response))
    }
    // This runs after runCatching, so the tick advances even when the request failed or threw.
    app.liveTick = app.liveTick + 1
}
