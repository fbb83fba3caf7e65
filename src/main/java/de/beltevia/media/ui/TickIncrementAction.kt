/*
 * Each invocation adds one to the shared tick counter, which readers of that state see.
 */
package de.beltevia.media.ui

import androidx.compose.runtime.MutableState

/** Bump the tick counter. */
internal class TickIncrementAction(
    private val tick: MutableState<Int>,
) : () -> Unit {
    override fun invoke() {
        tick.value++
    }
}
