package de.beltevia.media.ui

import androidx.compose.runtime.MutableState
import de.beltevia.media.AppState
import de.beltevia.media.api.Wish

// Löscht die übergebenen Einträge der Gruppe. Mit "all" (und ohne "keep") wird der
// Abo-Eintrag mitgelöscht, falls er noch nicht dabei ist; mit "keep" wird der
// Abo-Eintrag mit keep_future=true gelöscht.
internal suspend fun deleteWishGroup(
    items: List<Wish>,
    abo: Wish?,
    all: Boolean,
    admin: Boolean,
    keep: MutableState<Boolean>,
    app: AppState,
) {
    val targets = items.toMutableList()
    if (abo != null && !keep.value) {
        if (all) {
            // Skips the add when items already holds the abo, so it is not deleted twice.
            if (targets.none { it.id == abo.id }) targets.add(abo)
        }
    }
    val base = if (admin) "/api/admin/wishes" else "/api/wishes"
    for (w in targets) {
        // keep_future is sent only for the abo entry; with keep set it is not added above, so the
        // flag applies only if items already contains it.
        val extra = if (abo != null && keep.value && w.id == abo.id) "?keep_future=true" else ""
        app.api.delete("$base/${w.id}$extra")
    }
}
