/*
 * Draws one video cell of a lazy grid: a poster card covered by a same-sized overlay that handles
 * short and long presses. invoke runs per index against the held list, and its callbacks are
 * remembered, rebuilt only when app or the video changes. The long press also receives the shared
 * removeItem state.
 */
package de.beltevia.media.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

import de.beltevia.media.AppState
import de.beltevia.media.api.ListVideo

class UserListItemContent(
    private val items: List<*>,
    private val app: AppState,
    private val removeItem: MutableState<ListVideo?>,
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope, index: Int) {
        // Index must be within items, and the entry must be a ListVideo or the cast throws.
        val v = items[index] as ListVideo
            Box(modifier = Modifier.fillMaxWidth()) {
                // Series from 2019 gives "Serie · 2019", a null year leaves just the type, and any
                // unknown mediaType shows as "Film".
                GridPosterCard(
                    title = v.title,
                    meta = listOfNotNull(
                        when (v.mediaType) {
                            "episode" -> "Folge"
                            "series" -> "Serie"
                            else -> "Film"
                        },
                        v.year?.toString(),
                    ).joinToString(" · "),
                    posterUrl = v.posterUrl,
                    onClick = remember(app, v) { UserListOpenVideo(app, v) },
                )
                // Drawn after the card and sized to it, so it sits on top and receives the
                // presses.
                Box(
                    modifier = Modifier
                        .matchParentSize()
                        .longPress(
                            onShort = remember(app, v) { UserListOpenVideoOnShortPress(app, v) },
                            onLong = remember(v) { UserListRemove(v, removeItem) },
                        ),
                )
        }
    }
}
