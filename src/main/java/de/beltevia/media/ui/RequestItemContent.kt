/*
 * Draws one entry of a lazy list of grouped wishes, and a divider below it. The entry shows a
 * poster, a title taken from the group's first wish, and one line per wish that passes the current
 * filter: a coloured status badge, a muted detail text and, for admins only, a decide button. The
 * constructor receives the groups, layout, app state and two mutable states. Calling the class as
 * an extension on LazyItemScope with an index renders that group. The filter state is only read
 * here, while the decide state is only written, by the button.
 */
package de.beltevia.media.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import de.beltevia.media.AppState
import de.beltevia.media.textMuted
import de.beltevia.media.api.Wish
import de.beltevia.media.api.statusLabel
import de.beltevia.media.api.what

internal class RequestItemContent(
    private val items: List<WishGroup>,
    private val layout: LayoutInfo,
    private val app: AppState,
    private val filter: MutableState<String>,
    private val decide: MutableState<Wish?>,
) {
    @OptIn(ExperimentalLayoutApi::class)
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        // The index must lie within items, or the lookup throws; poster and title come only from
        // the group's first wish.
        val g = items[index]
        val w0 = g.first
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = layout.sidePadding, vertical = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top,
        ) {
            NetImage(
                url = w0.posterUrl, modifier = Modifier.width(56.dp).aspectRatio(2f / 3f)
                    .clip(RoundedCornerShape(4.dp)).clickable { posterClick(w0, app) },
            )
            Column(
                modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                // The null year is dropped by listOfNotNull, so "Film" with year 2020 gives "Film
                // (2020)" and without a year just "Film".
                Text(
                    listOfNotNull(w0.title, w0.year?.let { "($it)" }).joinToString(" "),
                    fontWeight = FontWeight.SemiBold,
                )
                // The value "all" shows every wish and any other value goes through matchesFilter;
                // if nothing matches, only poster and title remain.
                g.entries.filter { filter.value == "all" || matchesFilter(it, filter.value) }
                    .forEach { w ->
                        Row(
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                        ) {
                            // Statuses are matched as exact strings, and anything unlisted,
                            // including unknown values, falls back to amber.
                            val color = when (w.status) {
                                "available" -> Green
                                "declined" -> MaterialTheme.colorScheme.error
                                "approved" -> Blue
                                else -> Amber
                            }
                            BadgeChip(Badge(w.statusLabel(), color))
                            // The second part is never null, so only a null what() is dropped; a
                            // missing user name shows as a dash, giving e.g. "Staffel 1 ·
                            // automatisch von – · " followed by the formatted day.
                            Text(
                                listOfNotNull(
                                    w.what(),
                                    (if (w.autoCreated) "automatisch " else "") + "von " +
                                        (w.userName ?: "\u2013") + " \u00b7 " + day(w.createdAt),
                                ).joinToString(" \u00b7 "),
                                modifier = Modifier.weight(1f),
                                color = textMuted,
                                style = MaterialTheme.typography.bodySmall,
                            )
                        }
                        // Admins get actions to decide on the request.
                        if (app.me?.isAdmin == true) {
                            FlowRow(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                                // Only stores the tapped wish in the shared state; no decision is
                                // made here.
                                TextButton(onClick = { decide.value = w }) {
                                    Text("Entscheiden")
                                }
                            }
                        }
                    }
            }
        }
        // Follows every group, including the last one in the list.
        HorizontalDivider(
            modifier = Modifier.padding(horizontal = layout.sidePadding, vertical = 0.dp),
            color = MaterialTheme.colorScheme.surfaceVariant,
        )
    }

    /** ISO-Zeitpunkt (JJJJ-MM-TT…) → TT.MM.JJJJ; anderes bleibt unverändert. */
    private fun day(iso: String): String {
        // Anything that does not split into exactly three parts is returned whole; three parts are
        // swapped without checking digits, so "a-b-c" becomes "c.b.a".
        val p = iso.take(10).split("-")
        return if (p.size == 3) "${p[2]}.${p[1]}.${p[0]}" else iso
    }
}
