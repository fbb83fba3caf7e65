/*
 * Draws one clickable row for the user at the given index, showing the email and a muted summary
 * line. Clicking the row writes that user into the shared editUser state.
 */
package de.beltevia.media.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import de.beltevia.media.api.WishUser
import de.beltevia.media.textMuted

/** One row of the request limits list; a click selects the user for editing. */
@Composable
fun LazyItemScope.WishUserItem(
    items: List<WishUser>,
    index: Int,
    editUser: MutableState<WishUser?>,
) {
    // The index must lie within items, or this throws before anything is drawn.
    val user = items[index]
    val l = remember { limitText }
    // Keyed on the user, so the same click lambda is kept across recompositions until the row
    // shows a different user.
    val onClick = remember(user) { { editUser.value = user } }
    val modifier = Modifier
        .fillMaxWidth()
        .clickable(onClick = onClick)
    val pad = LocalLayout.current.sidePadding
    Column(
        modifier = modifier.padding(horizontal = pad, vertical = 8.dp),
    ) {
        Text(user.email, fontWeight = FontWeight.SemiBold)
        // The summary joins movie limit, series limit, quota and total with middle dots, for
        // example "Filme … · Serien … · … · 12 insgesamt".
        Text(
            text = "Filme ${l(user.movieLimit)} \u00b7 Serien ${l(user.seriesLimit)} \u00b7 ${quotaText(user.quota)} \u00b7 ${user.total} insgesamt",
            style = MaterialTheme.typography.bodySmall,
            color = textMuted,
        )
    }
}
