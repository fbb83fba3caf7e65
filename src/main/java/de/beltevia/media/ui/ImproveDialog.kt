/*
 * Lets the user ask for improvements to a video or series that already exists, then posts the
 * request. When the dialog opens, it asks the server which improvement codes already have open
 * requests and shows those codes ticked and locked. The user's own ticks go into the `chosen` set
 * and the free text goes into `note`. Together these decide whether the submit button is enabled.
 * `busy` blocks closing while the POST is running, and `done` swaps the form for a thank-you text
 * once the server accepts the request.
 */
package de.beltevia.media.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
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
import androidx.compose.ui.unit.dp
import de.beltevia.media.api.ApiException
import de.beltevia.media.textMuted
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Each pair is a code and its German label. The code is sent to the server and compared with the
 * server's list of open codes; the label is only shown. The list order is the order of the
 * checkbox rows.
 */
private val IMPROVEMENTS = listOf(
    "untertitel_de" to "Deutsche Untertitel",
    "untertitel_andere" to "Untertitel in anderer Sprache",
    "ton_de" to "Deutsche Tonspur",
    "ton_original" to "Originalton",
    "qualitaet" to "Bessere Bildqualität",
    "ton_qualitaet" to "Besserer Ton (z. B. 5.1)",
    "fehler" to "Datei fehlerhaft (Ruckeln, Tonversatz, Abbruch)",
    "folgen" to "Fehlende Folgen",
    "sonstiges" to "Sonstiges",
)

/**
 * "Verbesserung anfragen" für ein vorhandenes Video oder eine bestehende Serie
 * (genau eines von beiden ist gesetzt).
 */
@Composable
fun ImproveDialog(
    videoId: String?,
    seriesId: String?,
    title: String,
    onClose: () -> Unit,
) {
    val app = LocalApp.current
    val scope = rememberCoroutineScope()

    // Each toggle replaces the set with a new immutable set, so Compose sees a new value and
    // redraws the dialog.
    var chosen by remember { mutableStateOf(setOf<String>()) }
    /** Codes, für die der Server eine offene Verbesserungs-Anfrage meldet — ausgegraut. */
    var taken by remember { mutableStateOf(setOf<String>()) }
    var note by remember { mutableStateOf("") }
    // While true, the submit and cancel buttons are disabled and taps outside the dialog are
    // ignored.
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    // Once true, the dialog shows only the confirmation text and a single close button.
    var done by remember { mutableStateOf(false) }

    // "Folgen" nur bei Serien anbieten
    val options = IMPROVEMENTS.filter { it.first != "folgen" || seriesId != null }

    // Beim Öffnen abfragen, welche Verbesserungspunkte schon offen angefragt sind.
    LaunchedEffect(videoId, seriesId) {
        // The video id wins if both ids are given. Otherwise the query uses the pair ("series_id",
        // seriesId).
        val target = videoId?.let { "video_id" to it } ?: ("series_id" to seriesId)
        // If the lookup fails for any reason, `taken` becomes an empty set. Nothing is greyed out
        // and the form still works.
        taken = runCatching {
            app.api.get<List<String>>("/api/wishes/improve/open", target)
        }.getOrDefault(emptyList()).toSet()
    }

    // Choosing "sonstiges" makes the note required. For example, chosen = {"sonstiges"} with note
    // = "  " gives true, and submit stays disabled.
    val needsNote = "sonstiges" in chosen && note.isBlank()

    AlertDialog(
        onDismissRequest = { if (!busy) onClose() },
        confirmButton = {
            if (done) {
                TextButton(onClick = onClose) { Text("Schließen") }
            } else {
                TextButton(
                    onClick = {
                        busy = true; error = null
                        scope.launch {
                            try {
                                val r = app.api.send(HttpMethod.Post, "/api/wishes/improve") {
                                    contentType(ContentType.Application.Json)
                                    setBody(buildJsonObject {
                                        // Uses the same video-before-series choice as the lookup,
                                        // so the request targets the same item.
                                        if (videoId != null) put("video_id", videoId) else put("series_id", seriesId)
                                        // `chosen` is sent as a JSON array of code strings.
                                        put("improvements", JsonArray(chosen.map { JsonPrimitive(it) }))
                                        // Leading and trailing spaces are removed here. The blank
                                        // check above uses `isBlank`, so a note of only spaces
                                        // never gets this far.
                                        put("note", note.trim())
                                    })
                                }
                                // A non-2xx reply is turned into an ApiException with the server's
                                // error text, so the catch below shows it. Only ApiException is
                                // caught, but `finally` resets `busy` in every case.
                                if (!r.status.isSuccess()) throw ApiException(r.status.value, app.api.errorText(r))
                                // This is reached only after a successful reply.
                                done = true
                            } catch (e: ApiException) {
                                error = e.message
                            } finally { busy = false }
                        }
                    },
                    enabled = !busy && chosen.isNotEmpty() && !needsNote,
                ) { Text("Abschicken") }
            }
        },
        dismissButton = {
            if (!done) TextButton(onClick = { onClose() }, enabled = !busy) { Text("Abbrechen") }
        },
        title = { Text("Verbesserung anfragen") },
        text = {
            if (done) {
                Text(
                    "Danke! Deine Anfrage zu „$title“ ist eingegangen. Du siehst sie unter " +
                        "Anfragen → Meine Anfragen und bekommst eine Nachricht, sobald sie erledigt ist."
                )
            } else {
                // Scrolls because the option rows plus the text field can be taller than the
                // dialog.
                Column(Modifier.verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                    Text("„$title“ ist schon da – was fehlt oder sollte besser sein?", color = textMuted)
                    options.forEach { (code, label) ->
                        val have = code in taken
                        Row(
                            Modifier.fillMaxWidth().clickable(enabled = !have) {
                                // Tapping anywhere on the row toggles the code, just like the
                                // checkbox does.
                                chosen = if (code in chosen) chosen - code else chosen + code
                            },
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Checkbox(
                                checked = code in chosen || have,
                                onCheckedChange = { on ->
                                    chosen = if (on) chosen + code else chosen - code
                                },
                                enabled = !have,
                            )
                            Text(
                                if (have) "$label · schon angefragt" else label,
                                color = if (have) textMuted else MaterialTheme.colorScheme.onSurface,
                            )
                        }
                    }
                    OutlinedTextField(
                        note, { note = it.take(500) }, Modifier.fillMaxWidth(),
                        label = {
                            Text(if ("sonstiges" in chosen) "Was genau? (Pflicht)" else "Anmerkung (optional)")
                        },
                    )
                    // Shows the message from the last failed submit. Clicking submit again clears
                    // it.
                    error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                }
            }
        },
    )
}
