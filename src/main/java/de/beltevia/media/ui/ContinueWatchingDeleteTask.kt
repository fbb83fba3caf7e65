/*
 * Suspending task that deletes one continue-watching entry through the API, then increments
 * app.refreshTick.
 */
package de.beltevia.media.ui

import de.beltevia.media.AppState
import de.beltevia.media.api.ContinueItem
import kotlinx.coroutines.CoroutineScope

internal class ContinueWatchingDeleteTask(private val app: AppState, private val item: ContinueItem) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // runCatching discards any failure, so the tick below still advances.
        runCatching { app.api.delete("/api/continue-watching/${item.id}") }
        app.refreshTick++
    }
}
