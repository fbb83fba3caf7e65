/*
 * Suspending task that deletes one favorite by its id through the API, then increments
 * app.refreshTick.
 */
package de.beltevia.media.ui

import de.beltevia.media.AppState
import de.beltevia.media.api.FavoriteName
import kotlinx.coroutines.CoroutineScope

internal class FavoriteDeleteTask(private val app: AppState, private val name: FavoriteName) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // A failed delete is swallowed here, so the tick still advances.
        runCatching { app.api.delete("/api/favorites/${name.id}") }
        app.refreshTick++
    }
}
