/*
 * Turns a horizontal drag on the timeline into seconds through timeAt, reporting every position to
 * onDrag and seeking with the last one when the drag ends or is cancelled.
 */
package de.beltevia.media.player

import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

internal class TimelineDragHandler(val onDrag: (Double) -> Unit, val dragging: MutableState<Boolean>, val widthPx: Float, val duration: Double, val last: MutableState<Double>, val onSeek: (Double) -> Unit) : PointerInputEventHandler { override suspend fun PointerInputScope.invoke() {
    // last keeps the latest time so that end and cancel can seek to it; e.g. width 200, duration
    // 60, x 50 gives 15.0.
    detectHorizontalDragGestures(onDragStart = { o -> dragging.value = true; last.value = timeAt(widthPx, duration, o.x); onDrag(last.value) }, onDragEnd = { dragging.value = false; onSeek(last.value) }, onDragCancel = { dragging.value = false; onSeek(last.value) }) { c, _ -> last.value = timeAt(widthPx, duration, c.position.x); onDrag(last.value) }
} }
