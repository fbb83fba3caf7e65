/*
 * Deletes a list on the server, ignoring any failure, then bumps refreshTick and navigates back.
 */
package de.beltevia.media.ui

import de.beltevia.media.AppState

class DeleteListAction(
    private val app: AppState,
    private val id: String,
) {
    suspend fun run() {
        runCatching { app.api.delete("/api/lists/$id") }
        app.refreshTick++; app.nav.back()
    }
}
