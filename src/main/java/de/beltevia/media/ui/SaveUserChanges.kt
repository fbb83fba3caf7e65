package de.beltevia.media.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import de.beltevia.media.AppState
import de.beltevia.media.api.AdminUser
import de.beltevia.media.api.LibraryIds
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject

// Sends only the fields that differ from the loaded user, then the library selection if it changed.
internal suspend fun saveUserChanges(
    app: AppState,
    user: AdminUser,
    chosen: SnapshotStateList<String>,
    password: MutableState<String>,
    admin: MutableState<Boolean>,
    active: MutableState<Boolean>,
    displayName: MutableState<String>,
    theme: MutableState<String>,
    skipIntro: MutableState<Boolean>,
    skipWatched: MutableState<Boolean>,
    movieLimit: MutableState<String>,
    seriesLimit: MutableState<String>,
    clearPin: MutableState<Boolean>,
) {
    // Builds a body holding only the keys whose edited value differs from the loaded user, so
    // unchanged settings are not sent.
    val body = buildJsonObject {
        // A blank or whitespace-only password is never sent.
        if (password.value.isNotBlank()) put("password", JsonPrimitive(password.value))
        if (admin.value != user.isAdmin) put("is_admin", JsonPrimitive(admin.value))
        if (active.value != user.isActive) put("is_active", JsonPrimitive(active.value))
        // The name is compared trimmed, and a null stored name counts as empty, so an empty field
        // for an unset name sends nothing.
        if (displayName.value.trim() != (user.displayName ?: "")) put("display_name", JsonPrimitive(displayName.value.trim()))
        // A null stored theme counts as "rot", so choosing "rot" for such a user sends nothing.
        if (theme.value != (user.theme ?: "rot")) put("theme", JsonPrimitive(theme.value))
        if (skipIntro.value != user.skipIntroAuto) put("skip_intro_auto", JsonPrimitive(skipIntro.value))
        if (skipWatched.value != user.randomSkipWatched) put("random_skip_watched", JsonPrimitive(skipWatched.value))
        // Empty or non-numeric text becomes null, so "" against a stored 5 sends wish_movie_limit
        // as JSON null.
        val mv = movieLimit.value.toIntOrNull()
        if (mv != user.wishMovieLimit) put("wish_movie_limit", JsonPrimitive(mv))
        val sv = seriesLimit.value.toIntOrNull()
        if (sv != user.wishSeriesLimit) put("wish_series_limit", JsonPrimitive(sv))
        // Sent only when checked, and never as false.
        if (clearPin.value) put("clear_switch_pin", JsonPrimitive(true))
    }
    // No PATCH request goes out when nothing changed.
    if (body.isNotEmpty()) {
        app.api.patch<JsonObject, JsonElement>("/api/admin/users/${user.id}", body)
    }
    // Comparing sets ignores order and duplicates, so reordering the same libraries sends no PUT.
    if (chosen.toSet() != user.libraryIds.toSet()) {
        app.api.put<LibraryIds, JsonElement>("/api/admin/users/${user.id}/libraries", LibraryIds(chosen.toList()))
    }
}
