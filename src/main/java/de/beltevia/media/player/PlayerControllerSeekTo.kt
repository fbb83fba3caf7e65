/*
 * Completes an HLS seek that lies beyond what the player can play yet; PlayerController.seekTo
 * runs it as its waitJob.
 */
package de.beltevia.media.player

import de.beltevia.media.api.PlayResponse
import kotlin.time.TimeSource
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

// Wartet ggf. bis zum Zielbereich gepuffert ist, dann Seek; bei langem Warten Neustart am Ziel.
internal suspend fun CoroutineScope.seekToTarget(
    c: PlayerController,
    rel: Double,
    produced: Double,
    target: Double,
    p: PlayResponse,
) {
    // A target behind the stream start, or more than 30 s past what is produced, is reloaded after
    // 500 ms, using seekTarget if a later skip has changed it.
    if (!(rel >= 0.0 && rel <= produced + 30)) {
        delay(500)
        c.load(c.seekTarget ?: target, p.audioIndex)
        return
    }
    val mark = TimeSource.Monotonic.markNow()
    // Checks every 250 ms for up to 10 s until the player's duration reaches rel plus 2 s. For
    // example, rel 150 needs a durationSec of at least 152.
    while (isActive && mark.elapsedNow().inWholeMilliseconds < 10_000) {
        if (rel <= c.player.state.value.durationSec - 2) {
            c.seekTarget = null
            c.player.seekTo(rel)
            return
        }
        delay(250)
    }
    // When the wait runs out, the stream is restarted at the target.
    c.load(c.seekTarget ?: target, p.audioIndex)
}
