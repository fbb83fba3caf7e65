/*
 * Runs one playback of a title: it loads metadata and saved progress, asks the server for a play
 * plan (a direct file or an HLS transcode) and passes the stream URL to the platform player. start
 * launches three coroutines: one fetches metadata and progress and then calls load, one sends a
 * heartbeat every 5 s and carries out admin commands, and one runs a 500 ms watch loop. The watch
 * loop saves progress, updates the intro, skip-zone and credits flags and the countdowns, and
 * lowers quality when buffering goes on too long. Positions are absolute title seconds; the
 * player's own position is relative to plan.offset, and absolute adds that offset back. Compose
 * state fields expose all of this to the UI, and close hands the final position and plan to
 * closePlayback on a scope the caller supplies.
 */
package de.beltevia.media.player

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import de.beltevia.media.AppState
import de.beltevia.media.PlatformPlayer
import de.beltevia.media.PlayerSnapshot
import de.beltevia.media.RandomRun
import de.beltevia.media.deviceCaps
import de.beltevia.media.pickRandom
import de.beltevia.media.api.Api
import de.beltevia.media.api.ApiException
import de.beltevia.media.api.Heartbeat
import de.beltevia.media.api.HeartbeatResponse
import de.beltevia.media.api.PlayResponse
import de.beltevia.media.api.Progress
import de.beltevia.media.api.ProgressIn
import de.beltevia.media.api.RandomPick
import de.beltevia.media.api.Video
import de.beltevia.media.ui.languageName
import io.ktor.client.request.parameter
import io.ktor.client.statement.bodyAsText
import io.ktor.client.statement.readRawBytes
import io.ktor.http.HttpMethod
import kotlin.math.ceil
import kotlin.random.Random
import kotlin.time.TimeSource
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Once episode chains reach this many counted seconds (7200), start opens the still-watching
 * prompt.
 */
const val STILL_WATCHING_AFTER_SECONDS = 2 * 60 * 60.0   // ab 2 h Wiedergabe
/**
 * Written into stillAsk when the prompt opens; while stillAsk is non-null, the watch loop keeps
 * the player paused.
 */
const val STILL_WATCHING_TIMEOUT_SECONDS = 60            // Countdown bis Pause
/**
 * Length of the next-title countdown, used both from creditsStart and before the end of the title.
 */
const val NEXT_COUNTDOWN_SECONDS = 10.0

/** "h:mm:ss(.ms)" bzw. "mm:ss(.ms)" -> Sekunden. */
internal fun parseTime(t: String): Double {
    // Commas count as decimal points, and each colon-separated part multiplies the running value
    // by 60 before it is added: 1:02:03.5 gives (1*60+2)*60+3.5 = 3723.5. A part that does not
    // parse counts as 0.
    val parts = t.trim().replace(',', '.').split(':')
    var v = 0.0
    for (p in parts) v = v * 60 + (p.toDoubleOrNull() ?: 0.0)
    return v
}

/** Kleiner WebVTT-Parser: "start --> ende" + Text-Zeilen; HTML-Tags entfernen. */
fun parseVtt(text: String): List<Cue> {
    val out = ArrayList<Cue>()
    // Cues are blocks separated by blank lines. Carriage returns are removed first so that CRLF
    // files split the same way. Blocks without "-->" (header, notes) are skipped.
    for (block in text.replace("\r", "").split(Regex("\n{2,}"))) {
        val lines = block.split("\n")
        val idx = lines.indexOfFirst { "-->" in it }
        if (idx < 0) continue
        // Only the first two parts are used, so anything after a second arrow is ignored.
        val (a, b) = lines[idx].split("-->")
        // The cue text is every line after the timing line, with markup tags and {\...} style
        // overrides removed and four common entities decoded.
        val body = lines.drop(idx + 1).joinToString("\n")
            .replace(Regex("<[^>]*>"), "")
            .replace(Regex("""\{\\[^}]*\}"""), "")
            .replace("&amp;", "&").replace("&lt;", "<").replace("&gt;", ">").replace("&nbsp;", " ")
            .trim()
        val start = parseTime(a)
        // The end field is cut at the first whitespace, which drops cue settings that follow the
        // timestamp.
        val end = parseTime(b.trim().split(Regex("\\s+"))[0])
        // A cue whose text is empty after stripping is dropped.
        if (body.isNotEmpty()) out.add(Cue(start, end, body))
    }
    // Sorted by start because subtitleAt does a binary search on it.
    return out.sortedBy { it.start }
}

/**
 * Die GESAMTE Wiedergabe-Logik — Kanal-Wahl, Ladevorgänge, Heartbeat,
 * Fortschritt, Transcode-Recovery, Serien-Kette, Intro/Vorschau/Abspann.
 */
class PlayerController(
    internal val app: AppState,
    val videoId: String,
    val player: PlatformPlayer,
    private val scope: CoroutineScope,
    val random: RandomRun? = null,
    private val chained: Boolean = false,
) {
    internal val api: Api = app.api

    /**
     * The current server plan. It is null until the first successful load and keeps the previous
     * plan while a new load is pending or has failed.
     */
    var plan by mutableStateOf<PlayResponse?>(null); private set
    var meta by mutableStateOf<Video?>(null); private set
    var error by mutableStateOf<String?>(null); private set
    var notice by mutableStateOf<String?>(null)
    var adminMessage by mutableStateOf<String?>(null)
    var stopped by mutableStateOf(false); private set
    /**
     * Absolute seconds the transcode has produced, taken from heartbeat replies. It is reset to
     * null for each new plan and set to the full duration once the transcode reports it has
     * finished.
     */
    var serverReady by mutableStateOf<Double?>(null); private set

    /** Absolute Zielzeit, auf die bei HLS noch gewartet wird. */
    var seekTarget by mutableStateOf<Double?>(null); internal set

    var activeSubtitle by mutableStateOf<String?>(null); private set
    var subtitleNotice by mutableStateOf<String?>(null); internal set
    /**
     * cues is not Compose state; cuesVersion is bumped instead, so readers notice when the list is
     * replaced.
     */
    var cues: List<Cue> = emptyList(); internal set
    var cuesVersion by mutableStateOf(0); internal set
    /**
     * Incremented on every subtitle selection and passed, with its value at that moment, to the
     * track loader.
     */
    internal var cueToken = 0
    /**
     * Seconds shown in the next-title countdown, set by the watch loop; null hides it.
     */
    var countdown by mutableStateOf<Int?>(null)
    /**
     * While true, neither countdown runs and onEnded reports no next target.
     */
    var nextDismissed by mutableStateOf(false)

    /** Der nächste Film der Zufallswiedergabe. */
    var randomNext by mutableStateOf<RandomPick?>(null); private set

    /** 2h-am-Stück-Bestätigung. */
    var stillAsk by mutableStateOf<Int?>(null)

    var inIntro by mutableStateOf(false); private set
    /**
     * Label and absolute end time of the recap or preview that is currently playing.
     */
    var skipZone by mutableStateOf<Pair<String, Double>?>(null); private set
    var inCredits by mutableStateOf(false); private set
    var introSkippedNote by mutableStateOf(false)
    /**
     * Set by the watch loop when the credits countdown reaches zero.
     */
    var autoNext by mutableStateOf(false)
    /**
     * Automatic intro skipping happens at most once per controller, so seeking back into the intro
     * plays it.
     */
    private var introAutoDone = false

    var randomStopped by mutableStateOf(false)

    /**
     * Twelve random bytes written as 24 hex digits; heartbeats use this to identify the playback.
     */
    internal val playId = (1..12).joinToString("") {
        Random.nextInt(256).toString(16).padStart(2, '0')
    }
    /**
     * Copied from the app preferences at construction. Later the server's choice or the user's
     * choice replaces it.
     */
    private var subtitleWanted = app.subtitlePref
    /**
     * Becomes true, and stays true, after a direct-play error or a quality step down from direct
     * mode.
     */
    private var directDisabled = !app.directPlay
    /**
     * Bitrate ceiling set by stepDownQuality. On auto loads, load combines it with the measured
     * bandwidth; a manual quality choice clears it.
     */
    private var autoCap: Long? = null
    /**
     * Id of the last admin command that was carried out. It is sent with the next heartbeat and
     * then cleared.
     */
    private var ack: String? = null
    private var lastSaved = 0.0
    /** Position, an der der Titel als gesehen gespeichert wurde; das Schließen überschreibt das nicht. */
    internal var finishedAt: Double? = null
    private var loadJob: Job? = null
    private var waitJob: Job? = null
    /**
     * Start of the current buffering stretch, or null while playback is not stalling.
     */
    private var bufferingSince: TimeSource.Monotonic.ValueTimeMark? = null

    /**
     * Absolute second at which the loaded stream starts; position 0 in the player maps to this.
     */
    val offset: Double get() = plan?.offset ?: 0.0
    /**
     * Uses the plan's duration first, then the metadata. A value of 0 means unknown and disables
     * the countdowns and the credits checks.
     */
    val duration: Double get() = plan?.duration ?: meta?.durationSeconds ?: 0.0

    /**
     * Continuous random playback applies only to movies and ends once randomStopped is set.
     */
    val isRandomRun: Boolean get() =
        random?.continuous == true && meta?.mediaType == "movie" && !randomStopped

    /** Nächstes Ziel: Serie lädt die Folge (meta.nextEpisodeId), ein Zufalls-Film
     *  lädt den nächsten zufälligen. */
    val nextId: String? get() =
        meta?.nextEpisodeId ?: if (isRandomRun) randomNext?.id else null

    fun absolute(s: PlayerSnapshot): Double = offset + s.positionSec

    // ── Start ─────────────────────────────────────────────────────────────

    fun start() {
        scope.launch {
            try {
                // A metadata failure is tolerated; each later use of meta handles null.
                meta = api.get<Video?>("/api/videos/$videoId")
            } catch (e: Exception) {
                // Ohne Metadaten weiter.
            }
            // Nur ein neuer Start setzt den Binge-Timer zurück.
            if (!chained) app.chainSeconds = 0.0
            // 2h am Stück → fragen, ob noch jemand zuhört.
            if (chained && meta?.mediaType == "episode" && app.chainSeconds >= STILL_WATCHING_AFTER_SECONDS)
                stillAsk = STILL_WATCHING_TIMEOUT_SECONDS
            // The prefetch runs alongside the progress request.
            if (isRandomRun) fetchRandomNext()
            val progress = try {
                api.get<Progress?>("/api/progress/$videoId")
            } catch (e: Exception) {
                null
            }
            // Ein gesehener Titel beginnt von vorn.
            load(progress?.takeIf { !it.completed }?.positionSeconds ?: 0.0, null)
        }
        // Both loops start right away and do nothing until load has set plan.
        scope.launch { heartbeatLoop() }
        scope.launch { watchLoop() }
    }

    /** Holt den nächsten zufälligen Film vorab. */
    private fun fetchRandomNext() {
        val run = random ?: return
        scope.launch {
            randomNext = runCatching {
                // Excludes the current video and the first 20 history entries. A failed pick, or a
                // pick that returns the current id, leaves randomNext null.
                app.pickRandom(run, listOf(videoId) + app.randomHistory.take(20))
            }.getOrNull()?.takeIf { it.id != videoId }
        }
    }

    fun confirmStillWatching() {
        // Resets the binge timer, so the prompt returns only after another two hours of episodes.
        app.chainSeconds = 0.0
        stillAsk = null
        player.play()
    }

    // ── Bandbreite / Laden ────────────────────────────────────────────────

    private suspend fun measureBandwidth(): Long? = try {
        val started = TimeSource.Monotonic.markNow()
        val data = api.send(HttpMethod.Get, "/api/bandwidth-test") {
            parameter("size", 2_000_000)
        }.readRawBytes()
        // Elapsed time is kept at 1 ms or more so the division cannot be by zero. The rate is
        // bytes*8 divided by seconds: 2,000,000 bytes in 800 ms gives 20,000,000 bit/s.
        val ms = started.elapsedNow().inWholeMilliseconds.coerceAtLeast(1)
        (data.size * 8 / (ms / 1000.0)).toLong()
    } catch (e: Exception) {
        // Null means no measured cap; load then relies on autoCap alone.
        null
    }

    fun load(start: Double, audio: Int?) {
        // Cancels any pending load and any wait for an HLS seek, so only the newest request
        // applies its plan.
        loadJob?.cancel()
        waitJob?.cancel()
        seekTarget = null
        val oldSession = plan?.sessionId
        loadJob = scope.launch {
            error = null
            // The previous transcode session is deleted before a new one is requested; a failure
            // here is ignored.
            if (oldSession != null) runCatching { api.delete("/api/videos/sessions/$oldSession") }

            // start is sent as whole seconds and is never negative.
            val q = mutableListOf<Pair<String, Any?>>(
                "start" to start.toLong().coerceAtLeast(0),
                "quality" to app.qualityPref,
                "subtitle" to subtitleWanted,
                "audio" to audio,
            )
            if (app.qualityPref == "auto") {
                // Takes 70% of the measured bandwidth, then the lower of that and autoCap. For
                // example, 10 Mbit/s measured and an autoCap of 6,000,000 sends 6,000,000. The
                // value is never sent below 100,000.
                var cap: Long? = measureBandwidth()?.let { (it * 0.7).toLong() }
                autoCap?.let { cap = if (cap == null) it else minOf(cap!!, it) }
                cap?.let { q += "max_bitrate" to it.coerceAtLeast(100_000) }
            }
            // Device capabilities are sent only while direct play is still allowed.
            if (!directDisabled) {
                val caps = deviceCaps()
                q += "video_codecs" to caps.videoCodecs.joinToString(",")
                q += "audio_codecs" to caps.audioCodecs.joinToString(",")
                q += "containers" to caps.containers.joinToString(",")
                q += "ten_bit" to caps.tenBit
                q += "track_select" to true
            }

            // Only ApiException is caught here. It becomes the visible error, and the old plan
            // stays in place.
            val res = try {
                api.get<PlayResponse>("/api/videos/$videoId/play", *q.toTypedArray())
            } catch (err: ApiException) {
                error = err.message
                return@launch
            }

            plan = res
            serverReady = null
            // The server's subtitle choice replaces the wanted one for later loads in this
            // controller.
            res.subtitle?.let { subtitleWanted = it }
            applySubtitle(res.subtitle)

            val url = api.url(res.streamUrl)!!
            // A direct file opens at the requested position. An HLS stream already begins at
            // plan.offset, so the player starts at relative 0.
            val rel = if (res.mode == "direct") start else 0.0
            player.load(
                url,
                res.mode == "hls",
                rel,
                if (res.mode == "direct") res.audioIndex else null,
            )
            // Playback stays paused while the still-watching prompt is open.
            if (stillAsk == null) player.play()
            // An immediate heartbeat reports the new session without waiting for the loop.
            heartbeatNow()
        }
    }

    fun onPlayerError(s: PlayerSnapshot) {
        val p = plan ?: return
        // A direct-play failure falls back to transcoding once, from the current absolute
        // position. Any other failure is shown as an error.
        if (p.mode == "direct" && !directDisabled) {
            directDisabled = true
            notice = "Direkte Wiedergabe nicht möglich – wird umgewandelt"
            load(absolute(s), p.audioIndex)
        } else {
            error = s.error ?: "Wiedergabefehler"
        }
    }

    // ── Suche ────────────────────────────────────────────────────────────

    /** Springt auf eine absolute Zeit. Liegt das Ziel im bereits Produzierten,
     *  spult der Client; sonst wird auf den Stream gewartet. */
    fun seekTo(targetIn: Double, s: PlayerSnapshot) {
        val p = plan ?: return
        // The target is clamped to [0, duration-1]. With an unknown duration (0), every target
        // becomes 0.
        val target = targetIn.coerceIn(0.0, (duration - 1).coerceAtLeast(0.0))
        // A direct file covers the whole title, so the player seeks on the absolute time.
        if (p.mode == "direct") { player.seekTo(target); return }
        waitJob?.cancel()
        val relative = target - p.offset
        val produced = s.durationSec
        // A seek stays local when the target lies within the produced part, minus a 2 s margin.
        // For example, offset 600, produced 120 and target 700 give relative 100, which is at most
        // 118, so the player seeks locally.
        if (relative >= 0 && relative <= produced - 2) {
            seekTarget = null
            player.seekTo(relative)
            // The heartbeat goes out 300 ms later so that it reports the position after the seek.
            scope.launch { delay(300); heartbeatNow() }
            return
        }
        // While seekTarget is set, the watch loop leaves intro and skip zones alone, and skip adds
        // its delta to this target.
        seekTarget = target
        waitJob = scope.launch {
            seekToTarget(this@PlayerController, relative, produced, target, p)
            delay(300)
            heartbeatNow()
        }
    }

    /**
     * Repeated skips during a pending HLS seek add up on seekTarget rather than on the player's
     * old position.
     */
    fun skip(delta: Double, s: PlayerSnapshot) = seekTo((seekTarget ?: absolute(s)) + delta, s)

    // ── Audio / Qualität / Untertitel ─────────────────────────────────────

    fun changeAudio(index: Int, s: PlayerSnapshot) {
        val p = plan ?: return
        // A direct file switches tracks inside the player; HLS needs a new stream with that audio.
        if (p.mode == "direct") { player.selectAudioTrack(index); plan = p.copy(audioIndex = index) }
        else load(absolute(s), index)
    }

    fun changeQuality(id: String, s: PlayerSnapshot) {
        // A manual choice clears autoCap, so a later auto load starts again from the measured
        // bandwidth.
        app.qualityPref = id
        autoCap = null
        load(absolute(s), plan?.audioIndex)
    }

    fun changeSubtitle(id: String?, s: PlayerSnapshot) {
        val p = plan ?: return
        val track = p.subtitleTracks.firstOrNull { it.id == id }
        // The stored preference is a rule for future titles: off, the language of a normal track
        // that has one, or auto otherwise.
        app.subtitlePref = when {
            track == null -> "off"
            !track.forced && track.language != null -> "lang:${track.language}"
            else -> "auto"
        }
        // An unknown id means off.
        subtitleWanted = track?.id ?: "off"
        // Eingebrannte oder Bild-Untertitel brauchen einen neuen Stream.
        if (p.subtitleBurned || track?.kind == "image") load(absolute(s), p.audioIndex)
        else applySubtitle(track?.id)
    }

    private fun applySubtitle(id: String?) {
        // The token rises and the cues are cleared on every call, even when no track is then
        // loaded.
        cueToken++
        val token = cueToken
        activeSubtitle = id
        cues = emptyList(); cuesVersion++
        subtitleNotice = null
        val p = plan ?: return
        val track = p.subtitleTracks.firstOrNull { it.id == id } ?: return
        if (track.kind != "text") return  // image = eingebrannt, bleibt aus
        // Only text tracks are fetched, asynchronously and with the token taken above.
        scope.launch { applySubtitleTrack(this@PlayerController, token, track) }
    }

    fun subtitleAt(t: Double): String? {
        if (cues.isEmpty()) return null
        // Wir suchen alle laufenden Cues inkl. überlappend angezeigter.
        var lo = 0; var hi = cues.size
        // After the binary search, lo is the number of cues that start at or before t.
        while (lo < hi) { val mid = (lo + hi) ushr 1; if (cues[mid].start <= t) lo = mid + 1 else hi = mid }
        val active = ArrayList<String>()
        // Looks back at most 8 cues from there and keeps those still running, in start order. For
        // cues [0-5], [3-9] and [6-8] at t=7, the result is the second and third cue.
        for (i in (lo - 1) downTo maxOf(0, lo - 8)) if (cues[i].end > t) active.add(0, cues[i].text)
        return active.takeIf { it.isNotEmpty() }?.joinToString("\n")
    }

    // ── Heartbeat ─────────────────────────────────────────────────────────

    private suspend fun heartbeatLoop() {
        // Ends after an admin stop. Each 5 s pause comes on top of the time the heartbeat itself
        // took.
        while (scope.isActive && !stopped) {
            heartbeatNow()
            delay(5_000)
        }
    }

    suspend fun heartbeatNow() {
        val p = plan ?: return
        val s = player.state.value
        // Stopped wins over the player state; paused means neither playing nor buffering.
        val state = when {
            stopped -> "ended"
            !s.isPlaying && !s.isBuffering -> "paused"
            s.isBuffering -> "buffering"
            else -> "playing"
        }
        val track = p.subtitleTracks.firstOrNull { it.id == activeSubtitle }
        // Readable label made of the language name (or Unbekannt), a forced marker and the format.
        val sub = track?.let {
            listOfNotNull(languageName(it.language) ?: "Unbekannt",
                if (it.forced) "erzwungen" else null, it.format).joinToString(" · ")
        }
        // The pending acknowledgement is taken and cleared. If the request fails it is put back,
        // so the next heartbeat sends it again.
        val command = ack.also { ack = null }
        val res = try {
            api.decode<HeartbeatResponse>(api.send(HttpMethod.Post, "/api/playback/heartbeat", HeartbeatPostBody(Heartbeat(
                playId = playId,
                videoId = videoId,
                position = absolute(s).coerceAtLeast(0.0),
                duration = p.duration,
                state = state,
                mode = p.mode,
                sessionId = p.sessionId,
                quality = p.quality,
                qualityLabel = p.qualityLabel,
                qualityAuto = p.qualityAuto,
                bitrate = p.bitrate,
                audioIndex = p.audioIndex,
                buffered = (s.bufferedSec - s.positionSec).coerceAtLeast(0.0),
                width = s.videoWidth.takeIf { it > 0 },
                height = s.videoHeight.takeIf { it > 0 },
                reason = p.reason,
                subtitle = sub,
                ack = command,
            ))))
        } catch (e: Exception) {
            println("Beltevia Heartbeat fehlgeschlagen: ${e.message}")
            if (command != null) ack = command
            return
        }
        res.transcode?.let {
            // Updates serverReady only if no new load replaced the session while the request was
            // running.
            if (plan?.sessionId == p.sessionId)
                serverReady = if (it.finished) p.duration else it.readyUntil
        }
        res.command?.let { cmd ->
            if (cmd.id == command) return
            when (cmd.action) {
                "pause" -> { player.pause(); adminMessage = cmd.message?.let { "Nachricht vom Admin: $it" }
                    ?: "Die Wiedergabe wurde vom Admin pausiert." }
                "resume" -> { player.play(); adminMessage = cmd.message?.let { "Nachricht vom Admin: $it" } }
                "message" -> adminMessage = "Nachricht vom Admin: ${cmd.message ?: ""}"
                "stop" -> { stopped = true; player.pause()
                    adminMessage = "Die Wiedergabe wurde vom Admin beendet." + (cmd.message?.let { " $it" } ?: "") }
            }
            // Actions not listed above are acknowledged as well.
            ack = cmd.id
            // The recursive call sends the acknowledgement at once. If the reply repeats the same
            // command, its id matches and the recursion ends.
            heartbeatNow()  // ack sofort zurück
        }
    }

    // ── Beobachter: Fortschritt, Abspann, Intro, Qualität ─────────────────

    private suspend fun watchLoop() {
        while (scope.isActive) {
            // Half-second ticks; chainSeconds adds 0.5 per playing tick as its measure of time
            // watched.
            delay(500)
            val p = plan ?: continue
            val s = player.state.value
            val abs = absolute(s)
            // Saves after every 10 s of absolute movement while playing, including seeks in either
            // direction.
            if (s.isPlaying && kotlin.math.abs(abs - lastSaved) >= 10) {
                lastSaved = abs
                saveProgress(abs, completed = false)
            }

            val next = nextId
            val d = duration
            // Binge-Timer: Serien zählen, Filme + Zufalls-Sessions nicht.
            if (meta?.mediaType == "episode" && s.isPlaying && stillAsk == null)
                app.chainSeconds += 0.5
            // Keeps the player paused while the prompt is open, even if something resumed it.
            if (stillAsk != null && s.isPlaying) player.pause()

            // Intro / Rückblick / Vorschau / Abspann.
            val m = meta
            if (m != null) {
                val iS = m.introStart; val iE = m.introEnd
                // The intro counts as over 1 s before introEnd, and it is never reported while a
                // seek is pending.
                inIntro = iS != null && iE != null && seekTarget == null && abs >= iS && abs < iE - 1
                if (inIntro) {
                    // The automatic skip runs once per controller; the note that it happened is
                    // cleared after 3 s.
                    if (app.me?.skipIntroAuto == true && !introAutoDone) {
                        introAutoDone = true; inIntro = false; introSkippedNote = true
                        scope.launch { delay(3000); introSkippedNote = false }
                        seekTo(iE!!, s)
                    }
                }
                if (seekTarget == null) skipZone = when {
                    m.recapStart != null && m.recapEnd != null && abs >= m.recapStart && abs < m.recapEnd - 1 ->
                        "Rückblick überspringen" to m.recapEnd
                    m.previewStart != null && m.previewEnd != null && abs >= m.previewStart && abs < m.previewEnd - 1 ->
                        "Vorschau überspringen" to m.previewEnd
                    else -> null
                }
                val cs = m.creditsStart
                // Credits count only if they start more than 2 s before the end.
                inCredits = cs != null && d > 0 && cs < d - 2 && abs >= cs
                if (creditsCountdownActive() && s.isPlaying) {
                    if (abs >= cs!!) {
                        val left = cs + NEXT_COUNTDOWN_SECONDS - abs
                        // The countdown runs for 10 s from creditsStart. With credits at 1300 and
                        // position 1304.2, left is 5.8 and 6 is shown; from 1310 on, autoNext is
                        // set.
                        if (left <= 0) { countdown = null; autoNext = true } else countdown = ceil(left).toInt().coerceAtLeast(1)
                    } else countdown = null
                }
            }

            // Ohne Abspann-Countdown: die letzten 10 Sekunden herunterzählen.
            val normalCountdown = !creditsCountdownActive() && next != null && d > 0 && !nextDismissed
            if (normalCountdown) {
                val left = d - abs
                // Counts only in the last 10 s. With 3.2 s left it shows 4 (ceil), and with 0 s
                // left it still shows 1.
                countdown = if (left in 0.0..NEXT_COUNTDOWN_SECONDS) ceil(left).toInt().coerceAtLeast(1) else null
            }

            // Automatische Qualitätsanpassung bei anhaltendem Buffering.
            if (s.isBuffering && seekTarget == null && p.qualityAuto &&
                (p.mode == "direct" || (s.durationSec - s.positionSec) > 3)) {
                // Buffering must last longer than 8 s across ticks. For HLS it only counts when
                // more than 3 s are already produced ahead of the position, so waiting on the
                // transcode does not lower quality.
                val since = bufferingSince ?: TimeSource.Monotonic.markNow().also { bufferingSince = it }
                if (since.elapsedNow().inWholeMilliseconds > 8_000) {
                    // The timer restarts after a step, so the next step needs another 8 s.
                    bufferingSince = null
                    stepDownQuality(s)
                }
            } else bufferingSince = null
        }
    }

    private fun creditsCountdownActive(): Boolean {
        val cs = meta?.creditsStart ?: return false
        // Only titles with a next episode use the credits countdown; random movies get the final
        // 10 s countdown instead.
        return meta?.nextEpisodeId != null && duration > 0 && cs < duration - 2 && !nextDismissed
    }

    fun skipZoneNow(s: PlayerSnapshot) {
        // Clears the zone before seeking so the same zone cannot be skipped twice.
        skipZone?.let { val end = it.second; skipZone = null; seekTo(end, s) }
    }
    fun skipIntro(s: PlayerSnapshot) { meta?.introEnd?.let { inIntro = false; seekTo(it, s) } }

    /** Fortschritt finalisieren, Grid frisch ziehen. */
    fun finishEpisode() {
        saveProgress(duration, completed = true)
        app.refreshTick++
    }

    private fun stepDownQuality(s: PlayerSnapshot) {
        val p = plan ?: return
        val options = p.qualities
        // Schon auf der niedrigsten Stufe.
        if (options.isNotEmpty() && p.quality == options.last().id) return
        // Without a known bitrate, 15 Mbit/s is assumed. The cap becomes 60% of it, for example
        // 8,000,000 gives 4,800,000, and load then applies it.
        val currentBitrate = (p.bitrate ?: 15_000_000)
        autoCap = (currentBitrate * 0.6).toLong()
        // Once a direct play buffers too long, it stays on transcoding.
        directDisabled = directDisabled || p.mode == "direct"
        notice = "Verbindung zu langsam – Qualität wird verringert"
        load(absolute(s), p.audioIndex)
    }

    // ── Fortschritt / Ende ────────────────────────────────────────────────

    fun saveProgress(position: Double, completed: Boolean) {
        // finishedAt is set right away, before the request; a failed request is only logged.
        if (completed) finishedAt = position
        scope.launch {
            runCatching {
                api.decode<Progress>(api.send(HttpMethod.Put, "/api/progress", SaveProgressBody(ProgressIn(videoId, position, completed))))
            }.onFailure { println("Beltevia Fortschritt fehlgeschlagen: ${it.message}") }
        }
    }

    /** true = es gibt ein nächstes Ziel, das nicht verworfen wurde. */
    fun onEnded(s: PlayerSnapshot): Boolean {
        val p = plan ?: return false
        val abs = absolute(s)
        // An HLS stream that ends more than 30 s before the known duration is treated as a broken
        // transcode and reloaded at that point. For example, duration 3000 with the end reached at
        // 1800 triggers a reload.
        if (p.mode == "hls" && duration > 0 && abs < duration - 30) {
            load(abs, p.audioIndex)  // Transcode-Recovery
            return false
        }
        // Uses the reached position when the duration is unknown.
        saveProgress(if (duration > 0) duration else abs, completed = true)
        app.refreshTick++
        return nextId != null && !nextDismissed
    }

    fun close(s: PlayerSnapshot, appScope: CoroutineScope) {
        // Position and plan are read before launching, and the work runs on the caller's scope
        // rather than the controller's own.
        val abs = absolute(s)
        val p = plan
        appScope.launch { closePlayback(abs, p) }
    }
}
