package de.beltevia.media.player

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerEventType

/** Registers a touch for every move event in which no pointer is pressed (e.g. a hovering mouse).
 *  Events are observed on [PointerEventPass.Initial], so they arrive before children can consume them. */
internal suspend fun AwaitPointerEventScope.watchTouches(controls: MutableState<Boolean>, interactTick: MutableState<Int>) {
    // Never returns; the loop ends only when the enclosing pointer-input coroutine is cancelled.
    while (true) {
        val e = awaitPointerEvent(PointerEventPass.Initial)
        // Moves with any pressed pointer, such as drags, do not count as touches.
        if (e.type == PointerEventType.Move && e.changes.none { it.pressed }) registerTouch(controls, interactTick)
    }
}

/** Jede Berührung blendet die Bedienelemente ein und startet die Ausblend-Zeit neu. */
internal fun registerTouch(controls: MutableState<Boolean>, interactTick: MutableState<Int>) {
    controls.value = true
    interactTick.value++
}
