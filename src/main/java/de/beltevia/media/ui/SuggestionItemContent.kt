/*
 * Renders one suggestion row. It shows the locally replaced copy of a suggestion when one is
 * stored under the same id. It then builds action objects over the shared mutable states and
 * passes them, with the statuses, to SuggestionCard.
 */
package de.beltevia.media.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import de.beltevia.media.AppState
import kotlinx.coroutines.CoroutineScope

/**
 * Content of one entry in the suggestions list. A locally replaced version of the
 * suggestion takes precedence over the listed one.
 */
internal class SuggestionItemContent(
    private val items: List<Suggestion>,
    private val meta: SuggestionMeta?,
    private val scope: CoroutineScope,
    private val app: AppState,
    private val replaced: MutableState<Map<String, Suggestion>>,
    private val editing: MutableState<Suggestion?>,
    private val withdraw: MutableState<Suggestion?>,
    private val zoom: MutableState<String?>,
    private val tick: MutableState<Int>,
) {
    @Composable
    operator fun invoke(it: LazyItemScope, index: Int) {
        // The lookup is by id, so a replaced entry wins over the listed item. The index must lie
        // within items.
        val sg = items[index].let { s -> replaced.value[s.id] ?: s }
        // Without meta, the card gets an empty status list.
        val statuses = meta?.statuses ?: emptyList()
        // Keyed on sg, so a replacement rebuilds the vote action around the new copy.
        val vote = remember(sg, scope, app) { SuggestionVoteAction(scope, app, sg, replaced) }
        val toggleEdit = remember(sg) { SuggestionEditAction(sg, editing) }
        val toggleWithdraw = remember(sg) { SuggestionWithdrawAction(sg, withdraw) }
        // Unkeyed, so each of these is built once and kept across recompositions.
        val toggleZoom = remember { SuggestionZoomAction(zoom) }
        val setRepl = remember { SuggestionReplaceAction(replaced) }
        val bumpTick = remember { TickIncrementAction(tick) }
        SuggestionCard(sg, statuses, vote, toggleEdit, toggleWithdraw, toggleZoom, setRepl, bumpTick)
    }
}
