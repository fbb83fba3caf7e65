package de.beltevia.media.ui

import androidx.compose.runtime.MutableState
import de.beltevia.media.AppState

/** Deletes a suggestion, then calls [onDeleted] even if the request fails. */
internal suspend fun deleteAdminSuggestion(
    onDeleted: () -> Unit,
    app: AppState,
    suggestion: Suggestion,
    delState: MutableState<Boolean>,
) {
    // Any failure is swallowed, so the flag reset and onDeleted always follow.
    runCatching { app.api.delete("/api/admin/suggestions/${suggestion.id}") }
    delState.value = false
    onDeleted()
}
