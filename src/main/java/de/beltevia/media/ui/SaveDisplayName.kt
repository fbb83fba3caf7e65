/*
 * Sends the edited display name with a PUT, then updates the cached user, the text field and the
 * caller, and sets msg to a success note or to the API error text.
 */
package de.beltevia.media.ui

import androidx.compose.runtime.MutableState
import de.beltevia.media.AppState
import de.beltevia.media.api.ApiException
import io.ktor.client.call.body
import io.ktor.http.HttpMethod
import io.ktor.http.isSuccess

internal suspend fun saveDisplayName(
    app: AppState,
    onSaved: (String?) -> Unit,
    value: MutableState<String>,
    msg: MutableState<String?>,
) {
    msg.value = try {
        val r = app.api.send(HttpMethod.Put, "/api/suggestions/display-name", DisplayNamePutBlock(DisplayNameBody(value.value)))
        // Non-success statuses become ApiException so the one catch sets msg; other exceptions are
        // not caught and leave msg unchanged.
        if (!r.status.isSuccess()) throw ApiException(r.status.value, app.api.errorText(r))
        val out = r.body<DisplayNameOut>()
        app.me = app.me?.copy(displayName = out.displayName)
        value.value = out.displayName.orEmpty()
        onSaved(out.displayName)
        "Gespeichert."
    } catch (e: ApiException) { e.message }
}
