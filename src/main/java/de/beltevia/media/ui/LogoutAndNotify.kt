/*
 * Composable defining a local suspending step that logs out through the API, then calls
 * onLoggedOut.
 */
package de.beltevia.media.ui

import androidx.compose.runtime.Composable

import de.beltevia.media.AppState

@Composable
internal fun LogoutAndNotify(app: AppState, onLoggedOut: () -> Unit) {
    suspend fun logout() {
        app.api.logout()
        onLoggedOut()
    }
}
