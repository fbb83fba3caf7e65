/*
 * Loops over pointer events without end, consuming each secondary-button press and calling onMenu.
 * It stops only when the surrounding gesture coroutine is cancelled.
 */
package de.beltevia.media.ui

import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.isSecondaryPressed

/** Rechtsklick erkennen: sekundäre Maustaste via awaitPointerEvent (desktop). */
internal suspend fun AwaitPointerEventScope.awaitSecondaryPress(onMenu: () -> Unit) {
    while (true) {
        val event = awaitPointerEvent()
        if (event.type == PointerEventType.Press &&
            event.buttons.isSecondaryPressed
        ) {
            // Consumed changes show other handlers that the press is already taken.
            event.changes.forEach { it.consume() }
            onMenu()
        }
    }
}
