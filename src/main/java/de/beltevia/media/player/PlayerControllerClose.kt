package de.beltevia.media.player

import de.beltevia.media.api.PlayEnd
import de.beltevia.media.api.PlayResponse
import de.beltevia.media.api.Progress
import de.beltevia.media.api.ProgressIn
import io.ktor.http.HttpMethod

suspend fun PlayerController.closePlayback(abs: Double, play: PlayResponse?) {
    // 1. Letzte Position final sichern; ein schon gesehener Titel bleibt gesehen.
    if (abs > 0 && !stopped) {
        // Each server call is wrapped in runCatching, so one failed request never skips the later
        // steps or the refresh tick.
        runCatching { api.decode<Progress>(api.send(HttpMethod.Put, "/api/progress", ProgressInRequestBlock(ProgressIn(videoId, finishedAt ?: abs, finishedAt != null)))) }
    }
    // 2. Session am Server beenden.
    play?.sessionId?.let { runCatching { api.delete("/api/videos/sessions/$it") } }
    // 3. PlayEnd an den Server melden.
    runCatching { api.send(HttpMethod.Post, "/api/playback/end", PlayEndRequestBlock(PlayEnd(playId))) }
    // 4. Refresh-Zähler erhöhen.
    app.refreshTick++
}
