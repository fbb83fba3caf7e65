/*
 * Runs PlayerController against a running StubServer, once with the real libmpv MpvPlayer and
 * otherwise with FakePlayer, whose snapshot the test writes itself. Each controller test signs in
 * through signedIn, gives the controller its own SupervisorJob scope on Dispatchers.Default and
 * cancels that scope in finally. Results on the server side are polled through waitFor, because
 * the controller loads plans and saves progress in that scope, not in the calling coroutine. The
 * last test calls parseVtt directly, with no server involved.
 */
package de.beltevia.media.player

import de.beltevia.media.MpvPlayer
import de.beltevia.media.PlatformPlayer
import de.beltevia.media.PlayerSnapshot
import de.beltevia.media.StubServer
import de.beltevia.media.signedIn
import de.beltevia.media.api.Progress
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonObject
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlin.test.fail

class PlayerTest {
    /**
     * Checks cond before it looks at the clock, so a condition that already holds returns at once.
     * Between checks it suspends for 100 ms. A slow cond, such as an API read, can run past ms by
     * its own duration before fail is reached.
     */
    private suspend fun waitFor(what: String, ms: Long = 15_000, cond: suspend () -> Boolean) {
        val end = System.currentTimeMillis() + ms
        while (!cond()) {
            if (System.currentTimeMillis() > end) fail("Zeitüberschreitung: $what")
            delay(100)
        }
    }

    /** Ein Player ohne libmpv: Position und Zustand setzt der Test. */
    private class FakePlayer : PlatformPlayer {
        /**
         * The controller sees this player only through this flow, so the tests move playback by
         * writing state.value directly.
         */
        override val state = MutableStateFlow(PlayerSnapshot())
        val seeks = mutableListOf<Double>()
        /**
         * Every load reports a 10 s duration. The intro clamp and the countdown numbers in the
         * episode test both depend on that value.
         */
        override fun load(url: String, isHls: Boolean, startSec: Double, audioTrackIndex: Int?) {
            state.value = PlayerSnapshot(positionSec = startSec, durationSec = 10.0, isBuffering = false)
        }
        override fun play() { state.value = state.value.copy(isPlaying = true) }
        override fun pause() { state.value = state.value.copy(isPlaying = false) }
        /**
         * Records each seek target so a test can assert where a skip landed.
         */
        override fun seekTo(seconds: Double) { seeks += seconds; state.value = state.value.copy(positionSec = seconds) }
        override fun selectAudioTrack(index: Int) {}
        override fun release() {}
    }

    @Test
    fun `libmpv plays the stub's video, a seek lands and closing saves the position`() = runBlocking {
        StubServer.start().use { stub ->
            val app = signedIn(stub)
            val player = MpvPlayer()
            // With a SupervisorJob, a failing child coroutine does not cancel the controller's
            // other jobs. Cancelling the scope in finally stops all of them together.
            val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
            try {
                player.setSurfaceSize(320, 240)
                val ctl = PlayerController(app, "m1", player, scope)
                ctl.start()
                // Waiting for a position past 1 s shows that playback actually advances, not only
                // that the file loaded.
                waitFor("Wiedergabe läuft") { player.state.value.positionSec > 1.0 }
                assertEquals("direct", ctl.plan?.mode)
                waitFor("erstes Bild") { player.frame.value != null }
                ctl.seekTo(7.0, player.state.value)
                waitFor("Sprung auf 7 s") { player.state.value.positionSec >= 7.0 }
                // Close gets the last snapshot and the scope, and the position is saved in the
                // background, so the test polls the server for the saved value.
                ctl.close(player.state.value, scope)
                waitFor("Fortschritt gespeichert") {
                    app.api.get<Progress>("/api/progress/m1").positionSeconds >= 7.0
                }
            } finally {
                // Controller coroutines are cancelled first and libmpv is freed afterwards.
                scope.cancel()
                player.release()
            }
        }
    }

    @Test
    fun `episode through the controller - intro, subtitles, admin pause, countdown and next`() = runBlocking {
        StubServer.start().use { stub ->
            val app = signedIn(stub)
            val fake = FakePlayer()
            val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
            try {
                val ctl = PlayerController(app, "e101", fake, scope)
                ctl.start()
                waitFor("Plan und Metadaten") { ctl.plan != null && ctl.meta != null }
                assertEquals("e102", ctl.nextId)

                // Intro 30–90 s: the zone shows, skipping seeks to its end, clamped to 1 s before
                // the plan's 10 s duration.
                fake.state.value = fake.state.value.copy(positionSec = 40.0, isPlaying = true)
                waitFor("Intro erkannt") { ctl.inIntro }
                ctl.skipIntro(fake.state.value)
                // The intro ends at 90 s, which lies past the 10 s duration, so the seek target is
                // 10 − 1 = 9.
                assertEquals(9.0, fake.seeks.last())

                // A text subtitle loads its cues from the server and is remembered by language.
                ctl.changeSubtitle("de", fake.state.value)
                waitFor("Untertitel geladen") { ctl.cues.size == 3 }
                assertEquals("Untertitel aus dem Stub", ctl.subtitleAt(4.0))
                // At 4.0 s a cue is showing; at 3.2 s none is.
                assertNull(ctl.subtitleAt(3.2))
                assertEquals("lang:de", app.subtitlePref)

                // An admin command arrives with the heartbeat and pauses the player.
                ctl.heartbeatNow()
                app.api.post<Map<String, String>, JsonObject>(
                    "/api/admin/activity/sessions/${ctl.playId}/command", mapOf("action" to "pause"),
                )
                fake.state.value = fake.state.value.copy(positionSec = 1.5, isPlaying = true)
                // The second heartbeat carries the pending pause back to the controller, which
                // pauses the fake player.
                ctl.heartbeatNow()
                assertTrue(!fake.state.value.isPlaying)
                assertEquals("Die Wiedergabe wurde vom Admin pausiert.", ctl.adminMessage)

                // The last 10 s count down to the next episode: 10 - 1.5 = 8.5 shows 9.
                fake.play()
                waitFor("Countdown") { ctl.countdown == 9 }
                val end = fake.state.value.copy(positionSec = 10.0, ended = true)
                assertTrue(ctl.onEnded(end))
                waitFor("als gesehen gespeichert") { app.api.get<Progress>("/api/progress/e101").completed }
            } finally {
                scope.cancel()
            }
        }
    }

    @Test
    fun `an episode finished early stays finished on close, and a watched one starts at 0`() = runBlocking {
        StubServer.start().use { stub ->
            val app = signedIn(stub)
            val fake = FakePlayer()
            val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
            try {
                // "Jetzt abspielen" at 2 s: the episode is finished, then the screen closes at 2 s.
                val ctl = PlayerController(app, "e101", fake, scope)
                ctl.start()
                waitFor("Plan") { ctl.plan != null }
                fake.state.value = fake.state.value.copy(positionSec = 2.0)
                ctl.finishEpisode()
                waitFor("als gesehen gespeichert") { app.api.get<Progress>("/api/progress/e101").completed }
                // Close raises refreshTick once it has finished, so the value read before close
                // shows when the close has completed.
                val tick = app.refreshTick
                ctl.close(fake.state.value, scope)
                waitFor("Schließen beendet") { app.refreshTick > tick }
                assertTrue(app.api.get<Progress>("/api/progress/e101").completed)

                // Playing it again starts at the beginning, not at its end.
                val replay = FakePlayer()
                val again = PlayerController(app, "e101", replay, scope)
                again.start()
                waitFor("geladen") { replay.state.value.durationSec > 0 }
                // Because e101 is already marked watched, the new controller starts it from the
                // beginning and not from the saved position.
                assertEquals(0.0, again.absolute(replay.state.value))
            } finally {
                scope.cancel()
            }
        }
    }

    @Test
    fun `WebVTT cues - hours, comma millis, settings, tags and entities, sorted`() {
        // The input mixes CRLF and LF line endings and includes a cue id line, a comma before
        // milliseconds, cue settings, markup tags, an entity, a {\an8} override, an hour field
        // without a leading zero and a cue with no text.
        val cues = parseVtt(
            "WEBVTT\r\n\r\n2\r\n00:00:05,000 --> 00:00:06.500 align:start\r\n<i>zwei</i> &amp; drei\r\n\r\n" +
                "1:00:01.250 --> 1:00:02.000\n{\\an8}oben\n\n00:00:01.000 --> 00:00:02.000\n\n" +
                "00:00:00.500 --> 00:00:04.000\neins\nzweite Zeile\n",
        )
        // The expected cues are sorted by start time. The empty 1.0–2.0 cue is dropped, tags and
        // the override are stripped, &amp; becomes &, and 1:00:01.250 becomes 3600 + 1.25 =
        // 3601.25.
        assertEquals(
            listOf(
                Cue(0.5, 4.0, "eins\nzweite Zeile"),
                Cue(5.0, 6.5, "zwei & drei"),
                Cue(3601.25, 3602.0, "oben"),
            ),
            cues,
        )
    }
}
