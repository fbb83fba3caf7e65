package de.beltevia.media.ui

import androidx.compose.runtime.MutableState
import de.beltevia.media.AppState

internal class SuggestionWithdrawJob(
    private val app: AppState,
    private val w: Suggestion,
    private val withdraw: MutableState<Suggestion?>,
    private val tick: MutableState<Int>,
) {
    // Delete [w] ignoring failures, then clear the withdrawal and bump the tick.
    suspend fun run() {
        // A failed delete is swallowed, so the withdrawal is always cleared and the tick bumped.
        runCatching { app.api.delete("/api/suggestions/${w.id}") }
        withdraw.value = null
        tick.value++
    }
}
