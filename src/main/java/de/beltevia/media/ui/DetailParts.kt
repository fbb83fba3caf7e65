/*
 * Detail-page building blocks: a tappable cast card and two sections built from a video's file
 * list. The card works out a navigation target from the person's identifiers and pushes it onto
 * the app's navigation stack when tapped. Both sections get their data from one private loader
 * against the files endpoint. They render nothing while that loader has no data, and nothing when
 * the list turns out empty.
 */
package de.beltevia.media.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import de.beltevia.media.AppState
import de.beltevia.media.Screen
import de.beltevia.media.api.CastMember
import de.beltevia.media.api.VideoFile
import de.beltevia.media.textMuted

/**
 * Karte eines Darstellers: Foto, Name und Rolle. Antippen öffnet die Person, ohne TMDB-Person
 * wird sie über Name (+ TVDB-Person und Serie) aufgelöst.
 */
@Composable
fun PersonCard(p: CastMember, seriesId: String?, image: String?) {
    val app = LocalApp.current
    // A TMDB person id wins. Without one, the card falls back to a lookup by name, carrying the
    // TVDB person id and the series id, either of which may be null. With neither id nor name the
    // target is null and the card is not clickable.
    val target = p.tmdbPersonId?.let { Screen.Person(it) }
        ?: p.name?.let { Screen.PersonLookup(it, p.tvdbPersonId, seriesId) }
    Column(
        Modifier.width(LocalLayout.current.posterWidth)
            .then(if (target != null) Modifier.clickable { app.nav.push(target) } else Modifier),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        // The photo sits in a 2:3 portrait box at the layout's poster width, and a null image is
        // passed straight to NetImage.
        NetImage(image, Modifier.fillMaxWidth().aspectRatio(2f / 3f).clip(RoundedCornerShape(6.dp)))
        // A null name still renders, as empty text. A null character, by contrast, drops the role
        // line entirely.
        Text(p.name ?: "", style = MaterialTheme.typography.bodyMedium, fontWeight = FontWeight.SemiBold,
            maxLines = 2, overflow = TextOverflow.Ellipsis)
        p.character?.let {
            Text(it, style = MaterialTheme.typography.bodySmall, color = textMuted, maxLines = 2, overflow = TextOverflow.Ellipsis)
        }
    }
}

/** Dateien eines Videos laden; ohne Antwort null, die Abschnitte bleiben dann weg. */
@Composable
private fun rememberVideoFiles(app: AppState, videoId: String): List<VideoFile>? =
    rememberLoad("files", videoId) {
        // Only the data field of the load state is returned, so loading and failed loads both
        // reach callers as null.
        app.api.get<List<VideoFile>>("/api/videos/$videoId/files")
    }.data

/** Größe in GB bzw. MB, z. B. „1,8 GB“. */
private fun sizeText(bytes: Long): String =
    if (bytes >= 1_000_000_000) "%.1f GB".format(bytes / 1e9) else "%.0f MB".format(bytes / 1e6)

/** Abschnitt „Datei“: Name, Container und Größe jeder Datei des Videos. */
@Composable
fun FileInfoSection(videoId: String) {
    val app = LocalApp.current
    // A null result makes the whole section emit nothing. An empty list does the same, so no
    // heading appears either.
    val files = rememberVideoFiles(app, videoId) ?: return
    if (files.isEmpty()) return
    Column(Modifier.padding(horizontal = LocalLayout.current.sidePadding, vertical = 6.dp)) {
        // The heading switches to the plural once there are two or more files.
        Text(if (files.size == 1) "Datei" else "Dateien", fontWeight = FontWeight.Bold)
        files.forEach { f ->
            Text(f.name, style = MaterialTheme.typography.bodySmall, maxLines = 1, overflow = TextOverflow.Ellipsis)
            // Sizes use decimal units, so 1_800_000_000 bytes gives 1.8 GB and 950_000_000 gives
            // 950 MB, with the decimal separator taken from the default locale. A missing
            // container or size is simply left out, and with both missing the line is empty.
            Text(listOfNotNull(f.container?.uppercase(), f.sizeBytes?.let { sizeText(it) }).joinToString(" · "),
                color = textMuted, style = MaterialTheme.typography.bodySmall)
        }
    }
}

/** Abschnitt „Spuren“: Bild-, Ton- und Untertitelspuren der Dateien des Videos. */
@Composable
fun StreamsBlock(app: AppState, videoId: String) {
    // This uses the same loader and keys as the file section.
    val files = rememberVideoFiles(app, videoId) ?: return
    // The streams of all files are merged in file order, so the list does not show which file a
    // stream belongs to.
    val streams = files.flatMap { it.streams }
    if (streams.isEmpty()) return
    Column(Modifier.padding(horizontal = LocalLayout.current.sidePadding, vertical = 6.dp)) {
        Text("Spuren", fontWeight = FontWeight.Bold)
        streams.forEach { s ->
            val kind = when (s.type) { "video" -> "Bild"; "audio" -> "Ton"; else -> "Untertitel" }
            // Missing parts are dropped. The resolution appears only when both width and height
            // are known, for example 1920×1080, and channels read as, for example, "6 Kanäle". A
            // stream with no known parts prints only its kind followed by a colon.
            val parts = listOfNotNull(
                s.language, s.title, s.codec?.uppercase(),
                if (s.width != null && s.height != null) "${s.width}×${s.height}" else null,
                s.channels?.let { "$it Kanäle" },
            )
            Text("$kind: ${parts.joinToString(" · ")}", color = textMuted, style = MaterialTheme.typography.bodySmall)
        }
    }
}
