/*
 * Shows the library at the given index as a list entry with its name, which opens that library
 * when clicked.
 */
package de.beltevia.media.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import de.beltevia.media.AppState
import de.beltevia.media.api.Library

@Composable
internal fun LazyItemScope.LibraryListItem(
    items: List<Library>,
    index: Int,
    app: AppState
) {
    val lib = items[index]
    // Keyed on app and lib, the click action is reused across recompositions until either one
    // changes.
    ListEntry(lib.name, onClick = remember(app, lib) { OpenLibraryAction(app, lib) })
}
