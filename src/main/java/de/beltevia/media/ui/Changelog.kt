/*
 * Fetches the changelog JSON from the API host, keeps the entries for the current platform and
 * shows them newest first. loadChangelog turns any failure into null, which ChangelogScreen turns
 * back into an exception. WhatsNewDialog and ChangelogScreen both render through ChangelogList.
 */
package de.beltevia.media.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import de.beltevia.media.AppState
import de.beltevia.media.appVersionCode
import de.beltevia.media.platformName
import de.beltevia.media.textMuted

import io.ktor.client.request.request
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpMethod
import io.ktor.http.isSuccess

import kotlinx.serialization.builtins.ListSerializer

/** Plattform-Key, mit dem die Changelog-Einträge gefiltert werden. */
val platformKey: String
    get() = if (platformName.startsWith("Android")) "android" else "windows"

/** Lädt die Changelog-Datei, gefiltert auf diese Plattform, neueste zuerst; null bei Fehler. */
suspend fun loadChangelog(app: AppState): List<ChangelogEntry>? = try {
    val resp = app.api.http.request("${app.api.baseUrl}/app/changelog.json") {
        method = HttpMethod.Get
    }
    // Only a success status gets decoded. An entry with an empty platforms list counts for every
    // platform. Sorting by versionCode descending puts the newest entry first, and
    // WhatsNewDialog's title relies on that.
    if (resp.status.isSuccess()) app.api.json
        .decodeFromString(ListSerializer(ChangelogEntry.serializer()), resp.bodyAsText())
        .filter { it.platforms.isEmpty() || it.platforms.contains(platformKey) }
        .sortedByDescending { it.versionCode }
    else null
} catch (_: Exception) {
    // Network, decoding and any other exception all end here as null, just like a non-success
    // status, so callers can't tell the causes apart.
    null
}

/** JJJJ-MM-TT → TT.MM.JJJJ */
private fun day(iso: String): String {
    // Only a string with three dash-separated parts is reordered ("a-b-c" becomes "c.b.a"). Any
    // other shape is returned unchanged.
    val p = iso.split("-")
    return if (p.size == 3) "${p[2]}.${p[1]}.${p[0]}" else iso
}

@Composable
fun ChangelogList(entries: List<ChangelogEntry>, modifier: Modifier = Modifier) {
    Column(modifier, verticalArrangement = Arrangement.spacedBy(12.dp)) {
        for (e in entries) {
            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                // The header leaves out the date when it is blank. It marks the entry whose
                // versionCode equals the running appVersionCode.
                Text(
                    "Version ${e.versionName}" +
                        (if (e.date.isNotBlank()) " · ${day(e.date)}" else "") +
                        (if (e.versionCode == appVersionCode) " (installiert)" else ""),
                    fontWeight = FontWeight.Bold,
                )
                for (c in e.changes) Text("•  $c", style = MaterialTheme.typography.bodyMedium)
            }
        }
    }
}

/** "Was ist neu?"-Dialog. */
@Composable
fun WhatsNewDialog(entries: List<ChangelogEntry>, onClose: () -> Unit) {
    // entries must not be empty, because the title reads entries.first(), which throws on an empty
    // list.
    AlertDialog(
        onDismissRequest = onClose,
        confirmButton = { TextButton(onClick = onClose) { Text("OK") } },
        title = { Text("Neu in Version ${entries.first().versionName}") },
        text = {
            ChangelogList(
                entries,
                Modifier.heightIn(max = 420.dp).verticalScroll(rememberScrollState()),
            )
        },
    )
}

/** Vollständige Versionsgeschichte. */
@Composable
fun ChangelogScreen() {
    val app = LocalApp.current
    val layout = LocalLayout.current
    // The throw makes a null result a failed load rather than content.
    val state = rememberLoad(Unit) { loadChangelog(app) ?: throw Exception("Versionsgeschichte nicht erreichbar") }
    LoadableContent(state) { entries ->
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(layout.sidePadding).widthIn(max = 700.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            Text("Versionsgeschichte", style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
            // An empty list is still a successful load, for example when no entry matches this
            // platform, and gets its own message.
            if (entries.isEmpty()) Text("Keine Einträge.", color = textMuted)
            else ChangelogList(entries)
        }
    }
}
