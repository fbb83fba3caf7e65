/*
 * Calls onLoggedOut only after the API logout returns; a thrown logout skips it.
 */
package de.beltevia.media.ui

import de.beltevia.media.AppState

internal suspend fun accountLinksLogout(app: AppState, onLoggedOut: () -> Unit) {
    app.api.logout()
    onLoggedOut()
}
