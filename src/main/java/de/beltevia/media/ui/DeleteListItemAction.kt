/*
 * Removes one video from a list on the server, swallowing any failure, then bumps the caller's
 * tick and the app-wide refreshTick either way.
 */
package de.beltevia.media.ui

import androidx.compose.runtime.MutableState
import de.beltevia.media.AppState
import de.beltevia.media.api.ListVideo

class DeleteListItemAction(
    private val app: AppState,
    private val id: String,
    private val video: ListVideo,
    private val tick: MutableState<Int>,
) {
    suspend fun run() {
        runCatching { app.api.delete("/api/lists/$id/items/${video.id}") }
        tick.value = tick.value + 1; app.refreshTick++
    }
}
