/*
 * Renders one row of an admin user list inside a lazy list. invoke looks up the user by index,
 * then shows a bold heading, a muted one-line status summary and a divider. Clicking the row
 * writes that user into the shared editedUser state.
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
import de.beltevia.media.api.AdminUser
import de.beltevia.media.textMuted

internal class AdminUserItem(
    private val items: List<AdminUser>,
    private val editedUser: MutableState<AdminUser?>,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // The index must lie within items; an index outside its range throws rather than rendering
        // an empty row.
        val user = items[index]
        // The click handler is remembered per user, so it is rebuilt only when the row shows a
        // different user.
        Column(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .clickable(
                        // Selecting a row opens it for editing
                        onClick = remember(user) { { editedUser.value = user } },
                    )
                    .padding(
                        horizontal = LocalLayout.current.sidePadding,
                        vertical = 10.dp,
                    ),
        ) {
            val name = user.displayName

            val head =
                if (name != null) {
                    if (name.isNotBlank()) {
                        "$name · ${user.email}"
                    } else {
                        user.email
                    }
                } else {
                    user.email
                }
            Text(
                text = head,
                fontWeight =
                    FontWeight.SemiBold,
            )
            // Null parts are dropped before joining, so the lock and deadline notes appear only
            // when they apply. An empty libraryIds reads as all libraries, and the deadline keeps
            // its first ten characters.
            val subtitle =
                listOfNotNull(
                    if (user.isAdmin) "Admin" else "Nutzer",
                    if (!user.isActive) "gesperrt" else null,
                    if (user.totpConfigured) "2FA eingerichtet" else "2FA offen",
                    if (user.libraryIds.isEmpty()) "alle Bibliotheken" else "${user.libraryIds.size} Bibliotheken",
                    user.passwordChangeDeadline?.let { "Passwort bis ${it.take(10)}" },
                ).joinToString(" · ")
            Text(
                text = subtitle,
                color = textMuted,
                style = MaterialTheme.typography.bodySmall,
            )
            HorizontalDivider(Modifier.padding(top = 8.dp))
        }
    }
}
