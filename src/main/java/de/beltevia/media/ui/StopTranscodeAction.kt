/*
 * Stops one transcode in the background and then bumps a shared tick counter so that readers of it
 * can react. Invoking the object launches a coroutine in the given scope and returns at once. The
 * request POSTs an empty JSON body, and a non-success status becomes an ApiException that
 * runCatching swallows.
 */
package de.beltevia.media.ui

import androidx.compose.runtime.MutableState
import de.beltevia.media.AppState
import de.beltevia.media.api.ApiException
import de.beltevia.media.api.TranscodeView
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class StopTranscodeAction(
    private val scope: CoroutineScope,
    private val app: AppState,
    private val transcode: TranscodeView,
    private val tickState: MutableState<Int>,
) : () -> Unit {
    override fun invoke() {
        launchStop()
    }

    private fun launchStop() {
        scope.launch {
            // Failures are ignored; the tick is bumped either way.
            runCatching {
                val response = app.api.send(HttpMethod.Post, "/api/admin/activity/transcodes/${transcode.sid}/stop") {
                    contentType(ContentType.Application.Json)
                    setBody(emptyMap<String, String>())
                }
                if (!response.status.isSuccess()) {
                    throw ApiException(response.status.value, app.api.errorText(response))
                }
            }
            // Adds one to the current value, so a tick of 3 becomes 4, which lets readers of the
            // state see the change.
            tickState.value = tickState.value + 1
        }
    }
}
