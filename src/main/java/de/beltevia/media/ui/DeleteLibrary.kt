/*
 * Deletes a library by id through the admin API, then bumps tick and empties app.libraries.
 */
package de.beltevia.media.ui

import androidx.compose.runtime.MutableState
import de.beltevia.media.AppState
import de.beltevia.media.api.AdminLibrary
import de.beltevia.media.api.ApiException

internal suspend fun deleteLibrary(app: AppState, library: AdminLibrary, tick: MutableState<Int>, info: MutableState<String?>) {
    try {
        app.api.delete("/api/admin/libraries/${library.id}")
        // If delete throws ApiException, this step is skipped and info gets the message instead.
        tick.value += 1
        app.libraries = emptyList()
    } catch (e: ApiException) { info.value = e.message }
}
