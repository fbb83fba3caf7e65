/*
 * Lets an admin edit the catalog of outgoing mail texts and its shared layout, with a live
 * preview, saving and test sending. The catalog is fetched once into two states, the working copy
 * `c` and the last saved copy `saved`. Every edit replaces `c` with a modified copy, and unsaved
 * changes are detected by comparing the two. A separate `TextFieldValue` holds the editor text
 * together with its cursor and selection, and it is kept in step with the selected template's
 * text. Each change to `c` or the selection restarts a delayed preview request, while saving and
 * test sending are handed to suspend helpers.
 */
package de.beltevia.media.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.AssistChip
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp

import de.beltevia.media.textMuted
import de.beltevia.media.api.ApiException

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@Composable
fun AdminMailTemplatesScreen() {
    val app = LocalApp.current
    val scope = rememberCoroutineScope()
    // Kept as a `MutableState` object rather than only a delegated var so that `saveMailCatalog`
    // can write the reloaded catalog back after it suspends.
    val cState = remember { mutableStateOf<MailCatalog?>(null) }
    var c by cState
    val savedState = remember { mutableStateOf<MailCatalog?>(null) }
    var saved by savedState
    var selected by remember { mutableStateOf(LAYOUT_KEY) }
    val msgState = remember { mutableStateOf<String?>(null) }
    var msg by msgState
    var preview by remember { mutableStateOf<MailPreviewOut?>(null) }
    var text by remember { mutableStateOf(TextFieldValue("")) }
    // Keyed on `Unit`, so the catalog is requested once per entry into composition. A failure
    // leaves `c` null and puts the error message in `msg`.
    LaunchedEffect(Unit) {
        try {
            val loaded = app.api.get<MailCatalog>("/api/admin/mail/templates")
            c = loaded; saved = loaded
        } catch (e: ApiException) {
            msg = e.message
        }
    }
    // Until the catalog has loaded, only the loading indicator (or the load error) is shown, and
    // nothing below this line runs.
    val cv = c ?: run { msg?.let { Text(it, color = MaterialTheme.colorScheme.error) } ?: Loading(); return }
    // Null while the layout entry is selected, because `LAYOUT_KEY` matches no template key.
    val tpl = cv.templates.find { it.key == selected }
    // Beim Wechsel der Vorlage den Editor mit deren Text neu befüllen.
    LaunchedEffect(selected) {
        // Runs only when the selected key changes, so typing does not reset the cursor. When the
        // layout is selected, the editor keeps its previous text.
        tpl?.let { text = TextFieldValue(it.text) }
    }

    // With the layout selected, the preview uses the first template so that layout edits are still
    // shown.
    val previewTpl = tpl ?: cv.templates.first()
    // Live-Vorschau: ~400 ms nach der letzten Änderung rendern (Entprellen)
    LaunchedEffect(cv, selected) {
        // `LaunchedEffect` cancels the running coroutine when `cv` changes. Every edit therefore
        // restarts this wait, and only a pause of 400 ms actually sends the request.
        delay(400)
        val body = MailPreviewIn(previewTpl.key,
            MailTplText(previewTpl.subject, previewTpl.text, previewTpl.button), cv.layout)
        // A failed preview clears the preview instead of showing an error.
        preview = runCatching {
            app.api.post<MailPreviewIn, MailPreviewOut>("/api/admin/mail/templates/preview", body)
        }.getOrNull()
    }
    // Uses `equals` on the catalogs, so undoing an edit by hand clears the unsaved flag again.
    val dirty = cv != saved
    fun setTpl(t: MailTpl) {
        // Swaps in `t` at the entry with the same key, leaving the order and the other templates
        // untouched.
        c = cv.copy(templates = cv.templates.map { if (it.key == t.key) t else it })
    }

    /** Markiert die Auswahl (oder „Text") mit Vorher-/Nachher-Tags, z.B. <b>…</b>. */
    fun wrap(open: String, close: String) {
        tpl ?: return
        val r = text.selection
        // `min` and `max` are used because a selection dragged backwards has its start after its
        // end.
        val sel = text.text.substring(r.min, r.max).ifEmpty { "Text" }
        val nt = text.text.substring(0, r.min) + open + sel + close +
            text.text.substring(r.max)
        // For "Hallo Welt" with "Welt" selected (6..10) and `<b>`, the result is "Hallo
        // <b>Welt</b>" and the new selection is 9..13, again covering "Welt". With no selection,
        // "Text" is inserted and selected.
        text = TextFieldValue(nt, TextRange(r.min + open.length, r.min + open.length + sel.length))
        setTpl(tpl.copy(text = nt))
    }
    /** Fügt einen Platzhalter wie {user} an der Cursorposition ein und ersetzt dabei die Auswahl. */
    fun insertToken(token: String) {
        tpl ?: return
        val r = text.selection
        val nt = text.text.substring(0, r.min) + token + text.text.substring(r.max)
        // The cursor lands just after the token: inserting "{user}" at 3 into "Hi " puts it at 9.
        val pos = r.min + token.length
        text = TextFieldValue(nt, TextRange(pos))
        setTpl(tpl.copy(text = nt))
    }

    Page("Mails", "Alle Mails, die Beltevia Media verschickt (Anmelde-Mails von Keycloak gehören nicht dazu).") {
        item { Padded {
            FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalArrangement = Arrangement.spacedBy(6.dp)) {
                FilterChip(selected = selected == LAYOUT_KEY, onClick = { selected = LAYOUT_KEY },
                    label = { Text("Gestaltung") })
                cv.templates.forEach { t ->
                    val geändert = t.subject != t.default.subject || t.text != t.default.text ||
                        t.button != t.default.button
                    FilterChip(selected = selected == t.key, onClick = { selected = t.key },
                        label = { Text(t.name + if (geändert) " •" else "") })
                }
            }
        } }
        item { Padded { Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            if (selected == LAYOUT_KEY) {
                fun setL(l: MailLayout) { c = cv.copy(layout = l) }
                // The header is cut to 80 characters, the footer to 1000 and the accent to 7, and
                // the fields reflect the truncated value.
                OutlinedTextField(cv.layout.header, { setL(cv.layout.copy(header = it.take(80))) },
                    label = { Text("Kopfzeile") }, modifier = Modifier.fillMaxWidth())
                OutlinedTextField(cv.layout.footer, { setL(cv.layout.copy(footer = it.take(1000))) },
                    label = { Text("Fußzeile (erscheint über der automatischen Zeile)") },
                    modifier = Modifier.fillMaxWidth().heightIn(min = 90.dp))
                OutlinedTextField(cv.layout.accent, { setL(cv.layout.copy(accent = it.take(7))) },
                    label = { Text("Akzentfarbe (für Button und Links, z.B. #e50914)") },
                    singleLine = true)
                // The whole row toggles the `logo` string between "aus" and "an". The checkbox has
                // no handler of its own, so clicks only count through the row. Both stay disabled
                // while `has_logo` is false.
                Row(Modifier.clickable(enabled = cv.has_logo) {
                        setL(cv.layout.copy(logo = if (cv.layout.logo == "aus") "an" else "aus"))
                    }, verticalAlignment = Alignment.CenterVertically) {
                    Checkbox(checked = cv.layout.logo != "aus", onCheckedChange = null, enabled = cv.has_logo)
                    Text(if (cv.has_logo) "Logo in der Kopfzeile (statt Text)"
                         else "Logo: erst unter Branding ein Logo hochladen (PNG/JPG)")
                }
                NOutlinedButton({
                    // Only replaces the working copy; nothing reaches the server until saved.
                    setL(cv.layout_default)
                }) { Text("Gestaltung auf Standard") }
            } else if (tpl != null) {
                Text(tpl.description, color = textMuted)
                OutlinedTextField(tpl.subject, { setTpl(tpl.copy(subject = it.take(300))) },
                    label = { Text("Betreff") }, modifier = Modifier.fillMaxWidth())
                // Formatierungs-Toolbar: markieren, dann wählen → umschließende Tags.
                FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    listOf(
                        "Fett" to ("<b>" to "</b>"), "Kursiv" to ("<i>" to "</i>"),
                        "Unterstrichen" to ("<u>" to "</u>"), "Mitte" to ("<mitte>" to "</mitte>"),
                        "Größer" to ("<gross>" to "</gross>"), "Kleiner" to ("<klein>" to "</klein>"),
                        "Rot" to ("<farbe rot>" to "</farbe>"), "Blau" to ("<farbe blau>" to "</farbe>"),
                        "Grün" to ("<farbe grün>" to "</farbe>"),
                    ).forEach { (label, tags) ->
                        AssistChip(onClick = { wrap(tags.first, tags.second) },
                                   label = { Text(label) })
                    }
                }
                // The field keeps the full typed value, while the template stores at most 10000
                // characters.
                OutlinedTextField(text, { text = it; setTpl(tpl.copy(text = it.text.take(10000))) },
                    label = { Text("Text") }, modifier = Modifier.fillMaxWidth().heightIn(min = 180.dp))
                Text("Platzhalter (tippen fügt ein; {user} = Anzeigename für die persönliche Anrede):",
                     color = textMuted, style = MaterialTheme.typography.bodySmall)
                FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    // Only the placeholder names are used; each chip inserts it in braces at the
                    // cursor.
                    tpl.placeholders.forEach { (name, _) ->
                        AssistChip(onClick = { insertToken("{$name}") },
                                   label = { Text("{$name}", fontFamily = FontFamily.Monospace) })
                    }
                }
                Text("Formatierung: <b>fett</b>, <i>kursiv</i>, <u>unterstrichen</u>, <mitte>zentriert</mitte>, " +
                     "<farbe #e50914>farbig</farbe>, <link https://…>Link</link>; [ … ] fällt weg, wenn ein Platzhalter darin leer ist.",
                     color = textMuted, style = MaterialTheme.typography.bodySmall)
                if (tpl.has_link) {
                    OutlinedTextField(tpl.button, { setTpl(tpl.copy(button = it.take(80))) },
                        label = { Text("Text des großen Knopfs") }, singleLine = true, modifier = Modifier.fillMaxWidth())
                }
                NOutlinedButton({
                    // The editor is reset here as well, because the `selected` effect does not run
                    // again when the key stays the same.
                    setTpl(tpl.copy(subject = tpl.default.subject, text = tpl.default.text, button = tpl.default.button))
                    text = TextFieldValue(tpl.default.text)
                }) { Text("Diese Vorlage auf Standard") }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically) {
                // Enabled only when there are unsaved changes. The current `cv` is captured at
                // click time.
                Button(onClick = {
                    scope.launch { saveMailCatalog(app, cv, cState, savedState, msgState) }
                }, enabled = dirty) { Text("Speichern") }
                NOutlinedButton({
                    // Sends the template currently previewed, with the unsaved working catalog, so
                    // edits can be tested before saving.
                    scope.launch { sendTemplateTest(app, previewTpl, cv, msgState) }
                }) { Text("Testmail senden") }
                if (dirty) Text("Ungespeicherte Änderungen", color = textMuted)
            }
            msg?.let { Text(it, color = textMuted) }
            preview?.let { vor ->
                HorizontalDivider()
                Text("Vorschau (Text; Logo, Farben und Knopf zeigt die Testmail):",
                     color = textMuted, style = MaterialTheme.typography.bodySmall)
                Text("Betreff: ${vor.subject}", fontWeight = FontWeight.SemiBold)
                // Links als „Text (URL)" zeigen, übrige Formatierungs-Tags entfernen.
                val mitLinks = Regex("<link\\s+(\\S+?)>(.*?)</link>").replace(vor.text, "$2 ($1)")
                // Removes the remaining formatting tags, including colour tags with any argument
                // such as "<farbe rot>", so only plain text is shown.
                Text(Regex("</?(b|i|u|mitte|gross|klein)>|<farbe[^>]*>|</farbe>").replace(mitLinks, ""))
            }
        } } }
    }
}

// Auswahlschlüssel für das Mail-Layout. Keine echte Vorlage –
// nur ein Eintrag in der Auswahlleiste.
private const val LAYOUT_KEY = "__layout"
