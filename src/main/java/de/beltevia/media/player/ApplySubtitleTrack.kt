/*
 * Loads a subtitle track's cues into a PlayerController and updates subtitleNotice along the way.
 * The caller's token is checked against controller.cueToken around every request, so a superseded
 * load stops without writing cues or notices.
 */
package de.beltevia.media.player

import de.beltevia.media.api.ApiException
import de.beltevia.media.api.SubtitleTrack

import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpMethod
import io.ktor.http.isSuccess

import kotlin.time.TimeSource

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

/** Lädt die Cues der Spur; solange der Server 202 meldet (höchstens 10 Minuten), wird alle 2 Sekunden erneut angefragt. */
internal suspend fun CoroutineScope.applySubtitleTrack(
    controller: PlayerController,
    token: Int,
    track: SubtitleTrack,
) {
    val prepareStarted = TimeSource.Monotonic.markNow()
    try {
        while (true) {
            // A cancelled scope or a newer cueToken ends this load before another request is sent.
            if (!isActive || token != controller.cueToken) return
            val response = controller.api.send(
                method = HttpMethod.Get,
                path = "/api/videos/${controller.videoId}/subtitles/${track.id}",
            )
            // Checked again because the token may change while the request is in flight.
            if (token != controller.cueToken) return
            if (response.status.value == 202 && prepareStarted.elapsedNow().inWholeMinutes < 10) {
                controller.subtitleNotice = "Untertitel werden vorbereitet …"
                delay(2000)
                continue
            }
            // A 202 reaches this line only after ten whole minutes have passed, and it then counts
            // as a failure.
            if (!response.status.isSuccess() || response.status.value == 202) throw ApiException(response.status.value, "")
            val cues = parseVtt(response.bodyAsText())
            controller.cues = cues
            // This value changes on every successful load, even when the new cues equal the old
            // ones.
            controller.cuesVersion++
            controller.subtitleNotice = null
            return
        }
    } catch (e: Exception) {
        // Cancellation (player left) is no failure and ends the load quietly.
        if (e is CancellationException) throw e
        // Only the current load may report a failure, so a stale load cannot overwrite a newer
        // notice.
        if (token == controller.cueToken) {
            controller.subtitleNotice = "Untertitel konnten nicht geladen werden."
        }
    }
}
