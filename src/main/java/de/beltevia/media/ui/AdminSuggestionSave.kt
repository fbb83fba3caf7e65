/*
 * Sends a suggestion's edited status, reply and notify flag as a PATCH, passing the returned
 * Suggestion to onSaved or the ApiException message to the error state.
 */
package de.beltevia.media.ui

import androidx.compose.runtime.MutableState
import de.beltevia.media.AppState
import de.beltevia.media.api.ApiException

/** Persists the status/reply/notify edits; API errors are shown via the error state. */
internal suspend fun saveAdminSuggestion(
    onSaved: (Suggestion) -> Unit,
    app: AppState,
    suggestion: Suggestion,
    errorState: MutableState<String?>,
    statusState: MutableState<String>,
    replyState: MutableState<String>,
    notifyState: MutableState<Boolean>,
) {
    // Cleared first so that a successful save leaves no stale error on screen.
    errorState.value = null
    try {
        val path = "/api/admin/suggestions/${suggestion.id}"
        onSaved(app.api.patch(path, AdminSuggestionBody(statusState.value, replyState.value, notifyState.value)))
    } catch (e: ApiException) { errorState.value = e.message }
}
