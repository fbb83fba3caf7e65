/*
 * Renders one admin library as a tappable list row: a bold name over a muted one-line summary,
 * closed by a divider. A tap writes the library into the shared editedLibrary state, so whoever
 * holds that state sees which library was picked.
 */
package de.beltevia.media.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import de.beltevia.media.textMuted
import de.beltevia.media.api.AdminLibrary

@Composable
fun LazyItemScope.AdminLibraryItem(l: AdminLibrary, editedLibrary: MutableState<AdminLibrary?>) {
    // Tapping a row opens the library in the editor
    val onClick = remember(l) { { editedLibrary.value = l } }
    // The click lambda is remembered with l as key, so it is rebuilt only when this row shows a
    // different library.
    Column(
        Modifier.fillMaxWidth().clickable(onClick = onClick)
            .padding(horizontal = LocalLayout.current.sidePadding, vertical = 10.dp),
    ) {
        Text(l.name, fontWeight = FontWeight.SemiBold)
        // listOfNotNull drops missing parts; a library with no type label, no genres, no
        // hand-picked ids and path "/srv/film" shows just "/srv/film", and a null path reads "ohne
        // Pfad".
        Text(
            listOfNotNull(
                TYPE_LABEL[l.mediaType], l.path ?: "ohne Pfad",
                if (l.genres.isNotEmpty()) "Genres: " + l.genres.joinToString(", ") else null,
                if (l.includeIds.isNotEmpty()) "${l.includeIds.size} von Hand" else null,
            ).joinToString(" · "),
            color = textMuted, style = MaterialTheme.typography.bodySmall,
        )
        HorizontalDivider(Modifier.padding(top = 8.dp))
    }
}
