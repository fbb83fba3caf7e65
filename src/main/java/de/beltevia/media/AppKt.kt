package de.beltevia.media

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay
import kotlinx.coroutines.channels.Channel

/**
 * Zeigt die Zeilen aus dem Kanal nacheinander im Status an: zuerst eine Pause von step
 * Millisekunden, danach nach jeder Zeile erneut.
 */
internal suspend fun anzeige(
    step: Long,
    zeilen: Channel<String>,
    status: MutableState<String>,
) {
    // The first line appears only after one full step, not immediately.
    delay(step)
    // Runs until the channel is closed, so each line stays visible for step milliseconds.
    for (z in zeilen) {
        status.value = z
        delay(step)
    }
}
