package de.beltevia.media.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import de.beltevia.media.textMuted

/**
 * Builds one lazy-list item for a detail page. The whole block is shifted up 48dp by offset, which
 * moves drawing but not measured size, so it overlaps whatever sits above it.
 */
@Composable
fun LazyItemScope.DetailScaffoldItem(
    posterUrl: String,
    posterIsStill: Boolean = false,   // true fuer Episoden: 16:9-Screenshot statt Hochformat-Poster
    layout: LayoutInfo,
    pad: Dp,
    overline: String,
    title: String,
    metaLines: List<String>,
    genres: List<String>,
    description: String?,
    actions: @Composable () -> Unit,
    improveHint: String? = null,
    onImprove: (() -> Unit)? = null
) {
    // Breite und Bildverhaeltnis fuer das Cover/Still:
    //  - Episoden (posterIsStill): breit 320, schmal 200, immer 16:9
    //  - Filme/Serien: breit 200, schmal 110, klassisches 2:3
    val coverW = if (posterIsStill) { if (layout.wide) 320.dp else 200.dp } else { if (layout.wide) 200.dp else 110.dp }
    // The ratio is width over height. A 320dp still is 180dp tall, and a 110dp poster is 165dp
    // tall.
    val coverRatio = if (posterIsStill) 16f / 9f else 2f / 3f

    // Info-Block (Overline/Titel/Meta/Genres): wiederverwendet neben dem Cover und in
    // voller Breite — nur der Modifier unterscheidet sich.
    val infoBlock: @Composable (Modifier) -> Unit = { m ->
        DetailScaffoldInfo(overline, layout, title, metaLines, genres, m)
    }

    // Content-Block: etwas nach oben versetzt, seitlich um pad eingerueckt.
    Column(
        Modifier.offset(y = (-48).dp).padding(horizontal = pad),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // In this branch posterUrl is never shown.
        if (!layout.wide && posterIsStill) {
            // Schmal und Episode: nur der Info-Block in voller Breite, ohne Cover.
            infoBlock(Modifier.fillMaxWidth().padding(top = 52.dp))
        } else {
            // Sonst: Cover links, Info-Block rechts daneben.
            Row(
                horizontalArrangement = Arrangement.spacedBy(16.dp),
                verticalAlignment = Alignment.Top
            ) {
                NetImage(
                    posterUrl,
                    Modifier.width(coverW).aspectRatio(coverRatio).clip(RoundedCornerShape(6.dp))
                )
                // weight(1f) gives the info block the row width left after the cover and the 16dp
                // gap. The 52dp top padding minus the 48dp offset puts its text 4dp below the
                // item's top, while the cover starts 48dp above it.
                infoBlock(Modifier.weight(1f).padding(top = 52.dp))
            }
        }
        Spacer(Modifier.height(14.dp))
        // Aktions-Leiste: umbrechen statt ausreissen.
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) { actions() }
        // Beschreibung: 6 Zeilen, per Klick ein-/ausklappen.
        if (description != null) {
            // The state is plain remember, so it resets to collapsed when the item leaves
            // composition or description turns null.
            var expanded by remember { mutableStateOf(false) }
            // The text toggles on any click, even when it fits in six lines.
            Text(
                description,
                style = MaterialTheme.typography.bodyMedium,
                maxLines = if (expanded) Int.MAX_VALUE else 6, overflow = TextOverflow.Ellipsis,
                modifier = Modifier.padding(top = 14.dp).clickable { expanded = !expanded }
            )
        }
        // Hinweiszeile mit Knopf, nur wenn der Aufrufer onImprove mitgibt.
        if (onImprove != null) {
            Row(
                Modifier.padding(top = 6.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start
            ) {
                // improveHint only shows together with onImprove.
                Text(improveHint ?: "Etwas fehlt?", color = textMuted,
                    style = MaterialTheme.typography.bodySmall)
                TextButton(onClick = onImprove) {
                    // The label stays on one line.
                    Text("Details korrigieren", color = netPrimary,
                        style = MaterialTheme.typography.labelLarge, maxLines = 1, softWrap = false,
                        modifier = Modifier.padding(start = 10.dp, end = 16.dp, top = 12.dp, bottom = 12.dp))
                }
            }
        }
    }
}
