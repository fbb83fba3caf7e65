package de.beltevia.media.ui

import androidx.compose.runtime.MutableState

/** Mark [s] as the suggestion to withdraw. */
internal class SuggestionWithdrawAction(
    private val s: Suggestion,
    private val withdraw: MutableState<Suggestion?>,
) : () -> Unit {
    override fun invoke() {
        // This only records the pending withdrawal; SuggestionWithdrawJob performs the delete.
        withdraw.value = s
    }
}
