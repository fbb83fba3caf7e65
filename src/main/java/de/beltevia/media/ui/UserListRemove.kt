/*
 * Marks the video for removal by storing it in removeItemState; nothing is deleted here.
 */
package de.beltevia.media.ui

import androidx.compose.runtime.MutableState
import de.beltevia.media.api.ListVideo

internal class UserListRemove(
    private val video: ListVideo,
    private val removeItemState: MutableState<ListVideo?>,
) : () -> Unit {
    override fun invoke() {
        removeItemState.value = video
    }
}
