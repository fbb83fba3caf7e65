package de.beltevia.media.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import de.beltevia.media.accent
import de.beltevia.media.Screen
import de.beltevia.media.api.EpisodeBrief
import de.beltevia.media.textMuted

@Composable
fun EpisodeRow(ep: EpisodeBrief, menu: MenuTarget?) {
    val app = LocalApp.current
    val layout = rememberLayoutInfo()
    // The still is a little wider than a standard card.
    val stillW = layout.baseCardWidth + 20.dp

    // Zeile mit Still links und Texten rechts; der Klick auf die Zeile kommt
    // von außen (Menü), der Play-Knopf auf dem Bild startet die Folge direkt.
    val row: @Composable (Modifier) -> Unit = { click ->
        Row(
            Modifier
                .fillMaxWidth()
                .then(click)
                .padding(horizontal = layout.sidePadding, vertical = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // The clip rounds the still and also trims the progress bar and badge drawn over it.
            Box(
                Modifier
                    .width(stillW)
                    .aspectRatio(16f / 9f)
                    .clip(RoundedCornerShape(4.dp))
            ) {
                NetImage(ep.stillUrl, Modifier.fillMaxSize())

                // This button has its own click handler, so tapping it opens the player instead of
                // the menu that the row's click shows.
                Box(
                    Modifier
                        .align(Alignment.Center)
                        .size(38.dp)
                        .clip(CircleShape)
                        .background(Color(0x99000000))
                        .clickable {
                            app.nav.push(Screen.Player(ep.id))
                        },
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(
                        Icons.Filled.PlayArrow,
                        contentDescription = "Abspielen",
                        tint = Color.White,
                    )
                }

                val total = ep.durationSeconds ?: 0.0
                // The bar appears only when playback has started and a positive duration is known;
                // a missing duration counts as 0, which also keeps the division away from zero.
                // Example: 600 s of 2400 s fills a quarter.
                if (ep.positionSeconds > 0.0 && total > 0.0) {
                    LinearProgressIndicator(
                        progress = { (ep.positionSeconds / total).toFloat() },
                        modifier = Modifier
                            .align(Alignment.BottomStart)
                            .fillMaxWidth()
                            .height(3.dp),
                        color = accent,
                        trackColor = Color(0x55FFFFFF),
                    )
                }

                // Children are drawn in order, so the badge sits above the image, at the corner
                // opposite the bar.
                if (ep.watched) {
                    WatchedBadge(
                        Modifier
                            .align(Alignment.TopEnd)
                            .padding(4.dp)
                    )
                }
            }

            Column(Modifier.weight(1f)) {
                Text(
                    "${ep.episodeNumber}. ${ep.title}",
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
                // Missing parts are dropped, so no stray " · " appears; if both are missing, an
                // empty line is still drawn.
                val meta = listOfNotNull(formatDuration(ep.durationSeconds), ep.aired)
                    .joinToString(" · ")
                Text(meta, style = MaterialTheme.typography.bodySmall, color = textMuted)
                ep.description?.let {
                    Text(
                        it,
                        style = MaterialTheme.typography.bodySmall,
                        color = textMuted,
                        maxLines = if (layout.wide) 3 else 2,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
        }
    }

    // Without a menu target the row gets no click at all; only the play button reacts.
    row(if (menu != null) Modifier.clickable { app.showMenu(menu) } else Modifier)
}
