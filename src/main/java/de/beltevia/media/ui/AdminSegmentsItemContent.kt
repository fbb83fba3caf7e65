/*
 * Renders one row of an admin list of segment overviews, picking the item by index from a fixed
 * list. Tapping the row pushes a series screen for that overview's id and title onto the app's
 * navigation. The row has a bold title line with lock and warning markers, a muted summary line,
 * and a thin bar filled to the share of episodes that have an intro.
 */
package de.beltevia.media.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import de.beltevia.media.AppState
import de.beltevia.media.Screen
import de.beltevia.media.textMuted

/**
 * Holds the list and app state, so a lazy list can call it once per position to draw that row.
 */
internal class AdminSegmentsItemContent(
    private val items: List<Any?>,
    private val app: AppState,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // The index must lie within items, and the item there must be a SegmentsOverview, or the
        // cast throws.
        val s = items[index] as SegmentsOverview
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .clickable { app.nav.push(Screen.AdminSegmentsSeries(s.id, s.title)) }
                .padding(
                    horizontal = LocalLayout.current.sidePadding,
                    vertical = 8.dp,
                ),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // The lock marker shows only when locked, and the warning count only when suspicious
            // is positive, e.g. 3 appends "  ⚠ 3".
            Text(
                text = s.title + (if (s.locked) " 🔒" else "") +
                    (if (s.suspicious > 0) "  ⚠ ${s.suspicious}" else ""),
                fontWeight = FontWeight.SemiBold
            )
            // While checked < episodes, the credits count is replaced by the unchecked count, e.g.
            // 10 episodes, 7 checked and 6 intros give "6/10 Intro · 3 ungeprüft".
            Text(
                text = s.library + " · " + if (s.checked < s.episodes)
                    "${s.withIntro}/${s.episodes} Intro · ${s.episodes - s.checked} ungeprüft"
                else "${s.withIntro}/${s.episodes} Intro · ${s.withCredits}/${s.episodes} Abspann",
                color = textMuted,
                style = MaterialTheme.typography.bodySmall
            )
            // Share of episodes with a detected intro, shown as a thin progress bar
            val pct = if (s.episodes > 0) s.withIntro.toFloat() / s.episodes else 0f
            Box(
                Modifier
                    .padding(top = 4.dp)
                    .fillMaxWidth()
                    .height(3.dp)
                    .background(Color(0x22FFFFFF))
            ) {
                // Fills pct of the track's width, e.g. 6 of 10 episodes gives 60%, and zero
                // episodes leave the bar empty.
                Box(
                    Modifier
                        .fillMaxWidth(pct)
                        .height(3.dp)
                        .background(Color(0xFF33AA77))
                )
            }
        }
    }
}
