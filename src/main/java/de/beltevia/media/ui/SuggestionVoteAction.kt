/*
 * Toggling runs in a coroutine on the given scope. The server's reply is decoded as a Suggestion
 * and stored under its id in replaced, and any failure leaves the map unchanged.
 */
package de.beltevia.media.ui

import androidx.compose.runtime.MutableState
import de.beltevia.media.AppState
import de.beltevia.media.api.ApiException
import io.ktor.client.call.body
import io.ktor.http.HttpMethod
import io.ktor.http.isSuccess
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Toggle the vote on [s] and overlay the returned suggestion; failures are ignored. */
internal class SuggestionVoteAction(
    private val scope: CoroutineScope,
    private val app: AppState,
    private val s: Suggestion,
    private val replaced: MutableState<Map<String, Suggestion>>,
) : () -> Unit {
    override fun invoke() {
        scope.launch { runCatching {
            // A suggestion already voted on gets DELETE to remove the vote; otherwise POST adds
            // one.
            val r = app.api.send(if (s.voted) HttpMethod.Delete else HttpMethod.Post, "/api/suggestions/${s.id}/vote")
            // Throwing makes a non-success status a failure, so onSuccess never sees it.
            if (!r.status.isSuccess()) throw ApiException(r.status.value, app.api.errorText(r))
            r.body<Suggestion>()
        }.onSuccess { replaced.value = replaced.value + (it.id to it) }
    }
    }
}
