/*
 * Shows one user list as an entry with its name and item count, so a count of 12 reads "12 Titel".
 */
package de.beltevia.media.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import de.beltevia.media.AppState
import de.beltevia.media.api.UserList

@Composable
internal fun LazyItemScope.UserListItem(
    items: List<UserList>,
    index: Int,
    app: AppState
) {
    val l = items[index]
    // Keyed on app and l, the open action is reused across recompositions.
    ListEntry(l.name, "${l.itemCount} Titel", remember(app, l) { OpenUserListAction(app, l) })
}
