/*
 * Provides the admin screens for intro, credits, recap and preview markers. The first screen is an
 * overview of all series, with a button to start detection and one to cancel running jobs; the
 * second is a per-series editor. In the editor, data holds the stored markers as SeriesSegments.
 * rows holds only the unsaved text edits, keyed by episode id, and an episode without an entry
 * shows its stored markers through toRow. The save, lock and per-episode re-detect actions run in
 * the screen's coroutine scope and set busy while they run. They write ApiException messages into
 * error, then either replace data with the server reply or reload it through loadSeriesSegments
 * while keeping unsaved edits.
 */
package de.beltevia.media.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import de.beltevia.media.AppState
import de.beltevia.media.player.parseTime
import de.beltevia.media.api.ApiException
import de.beltevia.media.textMuted
import io.ktor.client.call.body
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject

/**
 * Asks the server to cancel the jobs of the given lane. runCatching absorbs any failure, including
 * a non-success status turned into ApiException, and tick is increased in every case so the
 * overview's loads get a new key.
 */
private suspend fun cancelSegmentJobs(app: AppState, lane: String, tick: MutableState<Int>) {
    runCatching {
        val response = app.api.send(HttpMethod.Post, "/api/admin/jobs/$lane/cancel") { contentType(ContentType.Application.Json); setBody(CancelIn(true)) }
        if (!response.status.isSuccess()) throw ApiException(response.status.value, app.api.errorText(response))
        response.body<JsonElement>()
    }
    tick.value++
}

/** Die Marker-Spalten einer Zeile: Beschriftung, Wert, neuer Wert, JSON-Schlüssel. */
private val SEG_FIELDS: List<Triple<String, (SegmentRow) -> String, String>> = listOf(
    Triple("Intro ab", SegmentRow::introStart, "intro_start"),
    Triple("Intro bis", SegmentRow::introEnd, "intro_end"),
    Triple("Abspann ab", SegmentRow::creditsStart, "credits_start"),
    Triple("Rückblick ab", SegmentRow::recapStart, "recap_start"),
    Triple("Rückblick bis", SegmentRow::recapEnd, "recap_end"),
    Triple("Vorschau ab", SegmentRow::previewStart, "preview_start"),
    Triple("Vorschau bis", SegmentRow::previewEnd, "preview_end"),
)

/**
 * Returns a copy with the field for the given JSON key replaced, e.g. with("recap_end", "2:10")
 * sets recapEnd. Any key not matched above the else branch, including preview_end, sets
 * previewEnd, so only keys from SEG_FIELDS should be passed.
 */
private fun SegmentRow.with(key: String, v: String): SegmentRow = when (key) {
    "intro_start" -> copy(introStart = v)
    "intro_end" -> copy(introEnd = v)
    "credits_start" -> copy(creditsStart = v)
    "recap_start" -> copy(recapStart = v)
    "recap_end" -> copy(recapEnd = v)
    "preview_start" -> copy(previewStart = v)
    else -> copy(previewEnd = v)
}

/** Marker als Eingabetext: „1:05“; ohne Marker leer. */
private fun sec(v: Double?): String = v?.let { formatClock(it) } ?: ""

/** Die Eingabezeile einer Folge aus ihren gespeicherten Markern. */
internal fun SegEpisode.toRow(): SegmentRow = SegmentRow(
    sec(introStart), sec(introEnd), sec(creditsStart),
    sec(recapStart), sec(recapEnd), sec(previewStart), sec(previewEnd),
)

/** Holt die Marker der Serie; mit [resetRows] werden alle ungespeicherten Eingaben verworfen. */
internal suspend fun loadSeriesSegments(
    app: AppState,
    seriesId: String,
    data: MutableState<SeriesSegments?>,
    rows: SnapshotStateMap<String, SegmentRow>,
    error: MutableState<String?>,
    resetRows: Boolean,
) {
    // On success the fetched markers replace data, and pending edits are dropped only when
    // resetRows is true. With false, edits stay and are compared against the fresh stored values.
    // error is cleared only after a successful fetch.
    try {
        data.value = app.api.get<SeriesSegments>("/api/admin/segments/$seriesId")
        if (resetRows) rows.clear()
        error.value = null
    } catch (e: ApiException) {
        // On ApiException the previous data stays in place and only the message is set; other
        // exceptions propagate to the caller.
        error.value = e.message
    }
}

/** Startet die Erkennung und meldet, wie viele Folgen sie prüft. */
private suspend fun detectSegments(app: AppState, body: DetectIn): String = try {
    // A non-success status becomes an ApiException and is returned as text below, so API failures
    // reach callers as a message rather than an exception.
    val r = app.api.send(HttpMethod.Post, "/api/admin/segments/detect", DetectRequestBlock(body))
    if (!r.status.isSuccess()) throw ApiException(r.status.value, app.api.errorText(r))
    // queued is read only when it is a JSON primitive. For example, {"queued": 4} gives "Erkennung
    // gestartet (4 Folgen).", while a missing value gives "Erkennung gestartet.".
    val queued = (r.body<JsonObject>()["queued"] as? JsonPrimitive)?.content
    "Erkennung gestartet" + (queued?.let { " ($it Folgen)" } ?: "") + "."
} catch (e: ApiException) {
    e.message ?: "Fehler"
}

/** Speichert die Eingaben der [episodes] (manuell gesetzte Marker sperren die Folge). */
internal fun saveEpisodes(
    rows: SnapshotStateMap<String, SegmentRow>,
    app: AppState,
    seriesId: String,
    data: MutableState<SeriesSegments?>,
    error: MutableState<String?>,
    status: MutableState<String?>,
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    episodes: List<SegEpisode>,
) {
    // The body is built synchronously from rows at call time, before the coroutine starts. An
    // episode without a pending edit falls back to its stored markers, and every episode gets all
    // seven keys under episodes → id.
    val body = buildJsonObject {
        put("episodes", buildJsonObject {
            episodes.forEach { e ->
                val row = rows[e.id] ?: e.toRow()
                put(e.id, buildJsonObject {
                    // Blank fields are sent as JSON null and other text as the value parseTime
                    // returns for it. For example, introStart "1:05" with everything else blank
                    // sends intro_start from parseTime and null for the other six keys.
                    SEG_FIELDS.forEach { (_, get, key) -> put(key, get(row).takeIf { it.isNotBlank() }?.let { JsonPrimitive(parseTime(it)) } ?: JsonNull) }
                })
            }
        })
    }
    scope.launch {
        busy.value = true
        try {
            val r = app.api.send(HttpMethod.Put, "/api/admin/series/$seriesId/segments", SaveEpisodesRequestBlock(body))
            if (!r.status.isSuccess()) throw ApiException(r.status.value, app.api.errorText(r))
            // The server reply replaces the stored markers directly, so no reload follows.
            data.value = r.body<SeriesSegments>()
            // Only the saved episodes' entries are removed; pending edits of other episodes stay
            // in rows.
            episodes.forEach { rows.remove(it.id) }
            error.value = null
            // One episode gives "Gespeichert: " plus its title; three give "3 Folgen
            // gespeichert.".
            status.value = if (episodes.size == 1) "Gespeichert: ${episodes[0].title}" else "${episodes.size} Folgen gespeichert."
        } catch (e: ApiException) {
            error.value = e.message
        } finally {
            // busy is reset in finally, after failures too, so the buttons become enabled again.
            busy.value = false
        }
    }
}

/** Sperrt bzw. entsperrt die Marker unter [path] (Folge, Staffel oder Serie) und lädt neu. */
internal fun lockSegments(
    app: AppState,
    seriesId: String,
    data: MutableState<SeriesSegments?>,
    rows: SnapshotStateMap<String, SegmentRow>,
    error: MutableState<String?>,
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    status: MutableState<String?>,
    path: String,
    locked: Boolean,
) {
    // path selects the episode, season or series endpoint and locked carries the new state; the
    // reply body is read and discarded.
    scope.launch {
        busy.value = true
        try {
            val r = app.api.send(HttpMethod.Put, path, LockRequestBlock(LockIn(locked)))
            if (!r.status.isSuccess()) throw ApiException(r.status.value, app.api.errorText(r))
            r.body<JsonElement>()
            status.value = if (locked) "Gesperrt." else "Entsperrt."
            // The reload keeps pending edits so a lock change does not erase unsaved input. It
            // runs inside this try, so busy stays true until the reload finishes.
            loadSeriesSegments(app, seriesId, data, rows, error, false)
        } catch (e: ApiException) {
            error.value = e.message
        } finally {
            busy.value = false
        }
    }
}

internal fun rowChangeHandler(rows: SnapshotStateMap<String, SegmentRow>, e: SegEpisode): (SegmentRow) -> Unit = PutRowAction(rows, e)

internal fun clearRowAction(rows: SnapshotStateMap<String, SegmentRow>, e: SegEpisode): () -> Unit = PutEpisodeRowAction(rows, e)

internal fun saveEpisodeAction(
    e: SegEpisode, rows: SnapshotStateMap<String, SegmentRow>, app: AppState, seriesId: String,
    data: MutableState<SeriesSegments?>, error: MutableState<String?>, status: MutableState<String?>,
    scope: CoroutineScope, busy: MutableState<Boolean>,
): () -> Unit = SaveEpisodeAction(e, rows, app, seriesId, data, error, status, scope, busy)

/** Neu erkennen: Marker der Folge freigeben, die Erkennung für die Serie starten, neu laden. */
internal fun episodeUpdateAction(
    e: SegEpisode, app: AppState, seriesId: String, data: MutableState<SeriesSegments?>,
    rows: SnapshotStateMap<String, SegmentRow>, error: MutableState<String?>, scope: CoroutineScope,
    busy: MutableState<Boolean>, status: MutableState<String?>,
): () -> Unit = {
    scope.launch {
        busy.value = true
        try {
            // The episode's markers are first unlocked with locked false and the three leading
            // values null, because locked episodes are left unchanged by detection.
            val r = app.api.send(HttpMethod.Put, "/api/admin/videos/${e.id}/segments") {
                contentType(ContentType.Application.Json)
                setBody(SegmentsUpdate(null, null, null, locked = false))
            }
            if (!r.status.isSuccess()) throw ApiException(r.status.value, app.api.errorText(r))
            r.body<JsonElement>()
            // detectSegments returns its own ApiException as text, so a failed detection start
            // lands in status and the steps below still run.
            status.value = detectSegments(app, DetectIn(seriesId = seriesId))
            // The episode's pending edit is dropped before the reload so the row shows the stored
            // markers; other episodes keep their edits.
            rows.remove(e.id)
            loadSeriesSegments(app, seriesId, data, rows, error, false)
        } catch (ex: ApiException) {
            error.value = ex.message
        } finally {
            busy.value = false
        }
    }
}

/** Eine Folge: Marker-Felder, Sperre und Aktionen. */
@Composable
internal fun EpisodeSegmentsRow(
    seg: SegEpisode,
    row: SegmentRow,
    busy: Boolean,
    onChange: (SegmentRow) -> Unit,
    onSave: () -> Unit,
    onClear: () -> Unit,
    onRecompute: () -> Unit,
    onLock: (Boolean) -> Unit,
) {
    // dirty compares the shown row with the stored markers as text, so an edit typed back to the
    // stored value counts as unchanged.
    val dirty = row != seg.toRow()
    Column(
        Modifier.fillMaxWidth().padding(horizontal = LocalLayout.current.sidePadding, vertical = 6.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Number and title, e.g. episodeNumber 3 and title Pilot give "3. Pilot"; without a
            // number only the title is shown.
            Text(
                (seg.episodeNumber?.let { "$it. " } ?: "") + seg.title,
                fontWeight = FontWeight.SemiBold,
                modifier = Modifier.weight(1f),
            )
            // Toggles are ignored while busy. The checked state comes from seg.locked, which
            // changes only after data is reloaded.
            PlatformCheckbox(seg.locked) { if (!busy) onLock(it) }
            Text("Gesperrt")
        }
        // Metadata line joined with " · ", with null parts dropped. It shows the duration and the
        // source ("manual" becomes manuell, any other non-null value erkannt). It adds ungeprüft
        // when checkedAt is null and a ⚠ note when suspicious is set.
        Text(
            listOfNotNull(
                formatDuration(seg.durationSeconds),
                seg.source?.let { if (it == "manual") "manuell" else "erkannt" },
                if (seg.checkedAt == null) "ungeprüft" else null,
                seg.suspicious?.let { "⚠ $it" },
            ).joinToString(" · "),
            color = textMuted,
            style = MaterialTheme.typography.bodySmall,
        )
        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            // One field per SEG_FIELDS entry. Each keystroke passes onChange a copy with only that
            // field changed, so the parent always stores a whole row.
            SEG_FIELDS.forEach { (label, get, key) ->
                OutlinedTextField(
                    get(row), { onChange(row.with(key, it)) },
                    label = { Text(label, maxLines = 1) }, singleLine = true, modifier = Modifier.width(140.dp),
                )
            }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Saving and discarding need a difference from the stored markers; re-detection is
            // offered whenever nothing is running.
            Button(onClick = onSave, enabled = dirty && !busy) { Text("Speichern") }
            NOutlinedButton(onClear, enabled = dirty && !busy) { Text("Verwerfen") }
            NOutlinedButton(onRecompute, enabled = !busy) { Text("Neu erkennen") }
        }
    }
}

/** Admin: Intro & Abspann – Übersicht aller Serien. */
@Composable
fun AdminSegmentsScreen() {
    val app = LocalApp.current
    val scope = rememberCoroutineScope()
    // tick is passed to both loads below, and actions increment it afterwards so the loads see a
    // new key.
    val tick = remember { mutableStateOf(0) }
    val info = remember { mutableStateOf<String?>(null) }
    val state = rememberLoad("segments", tick.value) { app.api.get<List<SegmentsOverview>>("/api/admin/segments") }
    // job is the segments entry of the jobs object, or null when that entry is absent or not an
    // object.
    val job = rememberLoad("jobs", tick.value) { app.api.get<JsonObject>("/api/admin/jobs")["segments"] as? JsonObject }
    LoadableContent(state) { list ->
        Page("Intro & Abspann", "Erkannte Intros und Abspanne je Serie. Gesperrte Folgen ändert die Erkennung nicht.") {
            item {
                Padded {
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                        // Starts detection of unchecked episodes only (force false), shows the
                        // returned text and then bumps tick.
                        Button(onClick = {
                            scope.launch { info.value = detectSegments(app, DetectIn(force = false)); tick.value++ }
                        }) { Text("Ungeprüfte erkennen") }
                        val j = job.data
                        // Jobs count as active when running is an object or queue is a non-empty
                        // array. For example, running null with a queue of two entries still shows
                        // Abbrechen.
                        val busy = j?.get("running") is JsonObject || ((j?.get("queue") as? JsonArray)?.size ?: 0) > 0
                        if (busy) NOutlinedButton({ scope.launch { cancelSegmentJobs(app, "segments", tick) } }) { Text("Abbrechen") }
                    }
                }
            }
            info.value?.let { item { Padded { Text(it, color = textMuted) } } }
            if (list.isEmpty()) item { Padded { Text("Keine Serien.", color = textMuted) } }
            val row = AdminSegmentsItemContent(list, app)
            // Rows are keyed by each overview's id.
            items(
                list.size,
                key = AdminSegmentsKeyByIndex({ (it as SegmentsOverview).id }, list),
                contentType = AdminSegmentsContentTypeByIndex(AdminSegmentsNullContentType, list),
            ) { i -> row(this, i) }
        }
    }
}

/** Admin: Marker einer Serie je Folge bearbeiten, speichern und sperren. */
@Composable
fun AdminSegmentsSeriesScreen(id: String, title: String) {
    val app = LocalApp.current
    val scope = rememberCoroutineScope()
    // All screen state is remembered per id, so opening another series starts with empty data,
    // edits and messages.
    val data = remember(id) { mutableStateOf<SeriesSegments?>(null) }
    val rows = remember(id) { mutableStateMapOf<String, SegmentRow>() }
    val error = remember(id) { mutableStateOf<String?>(null) }
    val status = remember(id) { mutableStateOf<String?>(null) }
    val busy = remember(id) { mutableStateOf(false) }
    LaunchedEffect(id) { adminSegmentsSeriesLoad(app, id, data, rows, error) }
    val d = data.value
    // Until data first arrives, the screen shows a spinner or, after a failed load, only the
    // error. Later errors appear inside the list while the last data stays visible.
    if (d == null) {
        val msg = error.value
        if (msg == null) Loading() else Padded { Text(msg, color = MaterialTheme.colorScheme.error) }
        return
    }
    // all flattens every season's episodes for the bulk save.
    val all = d.seasons.flatMap { it.episodes }
    Page(title.ifBlank { "Serie" }, "Zeiten als m:ss oder Sekunden; manuell gespeicherte Folgen werden gesperrt.") {
        item {
            Padded {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                    // The button is enabled, and the episodes are chosen, by the same test: a
                    // pending entry that differs from the stored markers. An entry typed back to
                    // its stored value is therefore skipped.
                    Button(
                        onClick = { saveEpisodes(rows, app, id, data, error, status, scope, busy, all.filter { rows[it.id]?.let { r -> r != it.toRow() } == true }) },
                        enabled = !busy.value && all.any { e -> rows[e.id]?.let { it != e.toRow() } == true },
                    ) { Text("Alle speichern") }
                    NOutlinedButton({
                        // This series-wide detection does not set busy; afterwards it reloads with
                        // pending edits kept.
                        scope.launch {
                            status.value = detectSegments(app, DetectIn(seriesId = id))
                            loadSeriesSegments(app, id, data, rows, error, false)
                        }
                    }, enabled = !busy.value) { Text("Serie neu erkennen") }
                    // The series lock uses the series lock path, and the checkbox state comes from
                    // d.locked after the reload.
                    PlatformCheckbox(d.locked) {
                        lockSegments(app, id, data, rows, error, scope, busy, status, "/api/admin/series/$id/segments-lock", it)
                    }
                    Text("Serie gesperrt")
                }
            }
        }
        status.value?.let { item { Padded { Text(it, color = textMuted) } } }
        error.value?.let { item { Padded { Text(it, color = MaterialTheme.colorScheme.error) } } }
        d.seasons.forEach { s ->
            item {
                Padded {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // The name is appended only when it differs from the default label. For
                        // example, number 2 with name "Staffel 2" shows "Staffel 2", and with name
                        // Finale shows "Staffel 2 – Finale".
                        Text(
                            "Staffel ${s.number}" + (s.name?.takeIf { it != "Staffel ${s.number}" }?.let { " – $it" } ?: ""),
                            style = MaterialTheme.typography.titleMedium, modifier = Modifier.weight(1f),
                        )
                        PlatformCheckbox(s.locked) {
                            lockSegments(app, id, data, rows, error, scope, busy, status, "/api/admin/seasons/${s.id}/segments-lock", it)
                        }
                        Text("Staffel gesperrt")
                    }
                }
            }
            // Adds the season's episode rows after its header, passing the shared screen state
            // through.
            SeriesEpisodeItem(s.episodes, rows, scope, app, id, busy, data, error, status)(this)
        }
    }
}
