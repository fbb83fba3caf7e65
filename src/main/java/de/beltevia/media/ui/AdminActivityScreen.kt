/*
 * Admin view that polls the server every five seconds for playback sessions, transcodes, server
 * load and job lanes, and lets the admin act on them. One LaunchedEffect loop fills data and jobs,
 * and the rest of the screen only renders them through the private helpers at the bottom. Every
 * action ends by incrementing tick, which restarts the loop so the view refreshes at once instead
 * of after the next delay. Commands to a session go through a confirmation dialog driven by the
 * command state, and their outcome is shown in info.
 */
package de.beltevia.media.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import de.beltevia.media.api.ActivityData
import de.beltevia.media.api.ApiException
import de.beltevia.media.api.CommandIn
import de.beltevia.media.api.PlayCommand
import de.beltevia.media.api.PlaySession
import de.beltevia.media.api.ServerInfo
import de.beltevia.media.api.TranscodeView
import de.beltevia.media.textMuted
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject

/** Namen der Job-Spuren des Servers. */
private val LANE_LABEL = mapOf("scan" to "Medienscan", "segments" to "Intro & Abspann")

/** Admin: laufende Wiedergaben, Transkodierungen, Serverlast und Hintergrund-Jobs; alle 5 s neu. */
@Composable
fun AdminActivityScreen() {
    val app = LocalApp.current
    val scope = rememberCoroutineScope()
    val tick = remember { mutableStateOf(0) }
    // Holds the session and action waiting for confirmation; a non-null value opens the dialog at
    // the end of this function.
    val command = remember { mutableStateOf<Pair<PlaySession, String>?>(null) }
    var data by remember { mutableStateOf<ActivityData?>(null) }
    var jobs by remember { mutableStateOf<JsonObject?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    var info by remember { mutableStateOf<String?>(null) }
    // A new tick value cancels the running loop and starts a fresh one, which fetches immediately.
    LaunchedEffect(tick.value) {
        while (true) {
            try {
                // The two requests run in sequence. If the first fails, jobs keeps its previous
                // value, and error is cleared only when both succeed.
                data = app.api.get<ActivityData>("/api/admin/activity")
                jobs = app.api.get<JsonObject>("/api/admin/jobs")
                error = null
            } catch (e: ApiException) {
                // Earlier data stays on screen. The error text itself is shown only while no data
                // has arrived yet.
                error = e.message
            }
            delay(5000)
        }
    }
    // Until the first successful fetch, this renders only the error or a loading indicator and
    // returns before building the page.
    val d = data ?: run {
        error?.let { Padded { Text(it, color = MaterialTheme.colorScheme.error) } } ?: Loading()
        return
    }
    Page("Aktivität", "Was gerade läuft; aktualisiert sich alle 5 Sekunden.") {
        item { Padded { ServerLine(d.server) } }
        info?.let { item { Padded { Text(it, color = textMuted) } } }
        item { Section("Wiedergaben (${d.sessions.size})") }
        if (d.sessions.isEmpty()) item { Padded { Text("Gerade schaut niemand.", color = textMuted) } }
        // Each section puts its own prefix on its item keys, so a playId that appears both here
        // and under recent does not produce a duplicate key.
        d.sessions.forEach { s ->
            item(key = "s" + s.playId) {
                SessionRow(s) {
                    // The dialog below matches on these action strings: "stop" and "pause" get
                    // their own titles, and anything else counts as a message.
                    val act = CommandActionHandler(s, command)
                    Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        NOutlinedButton({ act("pause") }) { Text("Pause") }
                        NOutlinedButton({ act("stop") }) { Text("Stoppen") }
                        NOutlinedButton({ act("message") }) { Text("Nachricht") }
                        s.transcode?.let { t ->
                            NOutlinedButton(StopTranscodeAction(scope, app, t, tick)) { Text("Transkodierung beenden") }
                        }
                    }
                }
            }
        }
        if (d.orphanTranscodes.isNotEmpty()) {
            item { Section("Transkodierungen ohne Wiedergabe") }
            d.orphanTranscodes.forEach { t ->
                item(key = "t" + t.sid) {
                    Padded {
                        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            Text(transcodeText(t), Modifier.weight(1f))
                            NOutlinedButton(StopTranscodeAction(scope, app, t, tick)) { Text("Beenden") }
                        }
                    }
                }
            }
        }
        jobs?.let { lanes ->
            item { Section("Hintergrund-Jobs") }
            // Each entry maps a lane name to its state object; jsonObject throws if a lane value
            // is not a JSON object.
            lanes.forEach { (lane, v) ->
                item(key = "j$lane") { Padded { JobLane(lane, v.jsonObject) { scope.launch { cancelJob(app, lane, tick) } } } }
            }
        }
        if (d.recent.isNotEmpty()) {
            item { Section("Zuletzt") }
            d.recent.forEach { s -> item(key = "r" + s.playId) { SessionRow(s) {} } }
        }
    }
    // message is remembered per session and action, so opening the dialog for another command
    // starts with an empty field.
    command.value?.let { (session, action) ->
        var message by remember(session, action) { mutableStateOf("") }
        AlertDialog(
            onDismissRequest = { command.value = null },
            title = {
                Text(when (action) {
                    "stop" -> "Wiedergabe stoppen?"
                    "pause" -> "Wiedergabe pausieren?"
                    else -> "Nachricht an ${session.userName ?: session.email}"
                })
            },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text("${session.userName ?: session.email} · ${session.title}", color = textMuted)
                    // Pause offers no text field, so message stays empty and is sent as null.
                    if (action != "pause") {
                        OutlinedTextField(message, { message = it }, label = { Text("Nachricht (optional)") },
                            modifier = Modifier.fillMaxWidth())
                    }
                }
            },
            confirmButton = {
                Button(onClick = {
                    command.value = null
                    scope.launch {
                        // command is already cleared, so the dialog is gone while this runs. info
                        // receives either the confirmation or the API error text.
                        info = try {
                            app.api.post<CommandIn, PlayCommand>(
                                "/api/admin/activity/sessions/${session.playId}/command",
                                CommandIn(action, message.trim().ifBlank { null }),
                            )
                            "Befehl gesendet – der Player übernimmt ihn beim nächsten Heartbeat."
                        } catch (e: ApiException) {
                            e.message
                        }
                        // This runs whether the command succeeded or not, and it restarts polling
                        // so the sessions reflect the result right away.
                        tick.value++
                    }
                }) { Text("Senden") }
            },
            dismissButton = { TextButton(onClick = { command.value = null }) { Text("Abbrechen") } },
        )
    }
}

@Composable
private fun Section(title: String) {
    Padded { Text(title, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold) }
}

@Composable
private fun ServerLine(s: ServerInfo) {
    // Sizes are divided by 2^30. With a total of 17179869184 and 4294967296 available, this reads
    // RAM 12.0/16.0 GB; a missing available value counts as nothing used. format follows the
    // default locale, so the decimal separator may be a comma.
    val gb = 1024.0 * 1024 * 1024
    val mem = s.memory.total?.let { t ->
        val used = t - (s.memory.available ?: t)
        "RAM %.1f/%.1f GB".format(used / gb, t / gb)
    }
    // A blank GPU name falls back to GPU, and listOfNotNull drops each missing metric.
    val gpu = s.gpu?.let { g ->
        listOfNotNull(g.name.ifBlank { "GPU" }, g.util?.let { "$it %" }, g.encoder?.let { "Enc $it %" },
            g.decoder?.let { "Dec $it %" }, g.temperature?.let { "$it °C" }).joinToString(" ")
    }
    // Only the first load value is shown. Bandwidth appears only when positive; for example,
    // 25000000 becomes 25.0 Mbit/s.
    Text(
        listOfNotNull(
            s.load.firstOrNull()?.let { "Last %.2f (%d CPUs)".format(it, s.cpus) }, mem, gpu,
            "${s.streams} Streams", "${s.transcodes}/${s.maxTranscodes} Transkodierungen",
            if (s.bandwidth > 0) "%.1f Mbit/s".format(s.bandwidth / 1_000_000.0) else null,
        ).joinToString(" · "),
        color = textMuted, style = MaterialTheme.typography.bodySmall,
    )
}

@Composable
private fun SessionRow(s: PlaySession, actions: @Composable () -> Unit) {
    Column(Modifier.fillMaxWidth().padding(horizontal = LocalLayout.current.sidePadding)) {
        Text("${s.userName ?: s.email} · ${s.title}", fontWeight = FontWeight.SemiBold)
        // Known states are translated and any other state is shown as sent, while a null state is
        // left out. The duration is appended to the position only when it is known.
        Text(
            listOfNotNull(
                when (s.state) { "playing" -> "läuft"; "paused" -> "pausiert"; "buffering" -> "lädt"; else -> s.state },
                s.position?.let { p -> formatClock(p) + (s.duration?.let { " / " + formatClock(it) } ?: "") },
                s.mode, s.qualityLabel, s.client, s.transcode?.let { transcodeText(it) },
            ).joinToString(" · "),
            color = textMuted, style = MaterialTheme.typography.bodySmall,
        )
        // Recent sessions pass an empty slot here, so only the divider follows.
        actions()
        HorizontalDivider(Modifier.padding(top = 8.dp))
    }
}

/**
 * The video/audio pair is dropped when both parts render empty and only the slash is left. A speed
 * of 2.04 shows as 2.0x.
 */
private fun transcodeText(t: TranscodeView): String = listOfNotNull(
    t.title, t.email, t.quality, "${t.video}/${t.audio}".takeIf { it != "/" }, t.pipeline.ifBlank { null },
    t.speed?.let { "%.1fx".format(it) }, t.fps?.let { "%.0f fps".format(it) },
    t.ahead?.let { "%.0f s voraus".format(it) }, if (t.throttled) "gedrosselt" else null,
    if (t.finished) "fertig" else null,
).joinToString(" · ")

@Composable
private fun JobLane(lane: String, v: JsonObject, onCancel: () -> Unit) {
    // Reads the what field of a job object. It gives null when the value is not an object or has
    // no primitive what.
    fun what(j: Any?) = ((j as? JsonObject)?.get("what") as? JsonPrimitive)?.content
    val running = what(v["running"])
    // A missing or non-array queue counts as zero. last is the final entry of done, if there is
    // one.
    val queue = (v["queue"] as? JsonArray)?.size ?: 0
    val last = (v["done"] as? JsonArray)?.lastOrNull()
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        Column(Modifier.weight(1f)) {
            // Lanes without an entry in LANE_LABEL show their raw key.
            Text(LANE_LABEL[lane] ?: lane, fontWeight = FontWeight.SemiBold)
            Text(
                listOfNotNull(
                    running?.let { "läuft: $it" } ?: "ruht",
                    if (queue > 0) "$queue in der Warteschlange" else null,
                    what(last)?.let { "zuletzt: $it" },
                ).joinToString(" · "),
                color = textMuted, style = MaterialTheme.typography.bodySmall,
            )
        }
        // Cancelling is offered only while the lane has a running job or a non-empty queue.
        if (running != null || queue > 0) NOutlinedButton(onCancel) { Text("Abbrechen") }
    }
}
