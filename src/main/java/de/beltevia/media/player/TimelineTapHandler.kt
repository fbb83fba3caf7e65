/*
 * Turns a tap on the timeline into a seek to the matching time, with timeAt mapping x to seconds.
 */
package de.beltevia.media.player

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

internal class TimelineTapHandler(val onSeek: (Double) -> Unit, val widthPx: Float, val duration: Double) : PointerInputEventHandler { override suspend fun PointerInputScope.invoke() {
    // A tap left of the bar gives 0, one past its width gives duration, and a zero width always
    // seeks to 0.
    detectTapGestures { o -> onSeek(timeAt(widthPx, duration, o.x)) }
} }

/** x-Position auf der Zeitleiste -> Sekunden, auf 0..duration begrenzt. */
internal fun timeAt(widthPx: Float, duration: Double, x: Float): Double =
    if (widthPx <= 0f) 0.0 else (x / widthPx).toDouble().coerceIn(0.0, 1.0) * duration
