/*
 * Draws one cell of a lazy grid of a person's episodes; the instance holds the episode list, app
 * state and layout, and each call with a grid scope and index renders the episode at that index.
 * The whole row is clickable, and its handler is remembered per app and episode so recompositions
 * reuse it. Wide layouts get a larger still image, and the text column fills the remaining width.
 */
package de.beltevia.media.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import de.beltevia.media.AppState
import de.beltevia.media.api.PersonEpisode
import de.beltevia.media.textMuted

/**
 * Grid cell for one episode of a person: still image, title and series/role line.
 */
class PersonScreenEpisodeItem(
    private val items: List<PersonEpisode>, private val app: AppState, private val layout: LayoutInfo
) {
    @Composable
    operator fun invoke(
        scope: LazyGridItemScope, index: Int
    ) {
        // An index outside items throws, so the grid's item count must match this list.
        val e = items[index]
        Row(
            modifier = Modifier.fillMaxWidth().clickable(

                onClick = remember(app, e) { PersonScreenEpisodeClick(app, e) }

            )

                .padding(vertical = 4.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Wide layouts use 200 dp and others 130 dp; with the 16:9 ratio below the image is
            // then about 112.5 dp or 73 dp tall.
            val imgW = if (layout.wide) 200.dp else 130.dp
            NetImage(
                e.stillUrl,
                Modifier.width(imgW)
                    .aspectRatio(16F / 9)
                    .clip(RoundedCornerShape(4.dp))
            )
            // Weight 1 gives this column all width left after the image and the 12 dp gap.
            Column(
                Modifier.weight(1.0F)
            ) {
                Text(
                    e.title, fontWeight = FontWeight.SemiBold, maxLines = 2, overflow = TextOverflow.Ellipsis

                )
                // The first entry is always a string, so only a null role is dropped; for example,
                // role "Gast" yields "S · Staffel 2, Folge 5 · Gast".
                Text(
                    listOfNotNull(
                        e.seriesTitle + " · Staffel " + e.seasonNumber + ", Folge " + e.episodeNumber,
                        e.role
                    ).joinToString(" · "),

                    style = MaterialTheme.typography.bodySmall, color = textMuted, maxLines = 2, overflow = TextOverflow.Ellipsis

                )
            }
        }
    }

}
