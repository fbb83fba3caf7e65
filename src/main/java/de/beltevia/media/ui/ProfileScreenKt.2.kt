package de.beltevia.media.ui

import androidx.compose.runtime.MutableState
import de.beltevia.media.AppState
import de.beltevia.media.api.ApiException
import de.beltevia.media.api.Library
import de.beltevia.media.api.Me
import de.beltevia.media.api.PreferencesIn
import io.ktor.client.call.body
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Saves the library order: applies the optimistic list right away, stores the new order in the
// user preferences, reloads the libraries and reports any error.
private fun LibraryOrderSectionSave(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    libs: MutableState<List<Library>>,
    app: AppState,
    order: List<String>,
    optimistic: List<Library>?,
) {
    busy.value = true
    error.value = null
    if (optimistic != null) {
        // With a null optimistic list, the current list stays until the reload replaces it.
        libs.value = optimistic
    }
    scope.launch {
        try {
            val meResp =
                app.api.send(HttpMethod.Put, "/api/auth/me/preferences") {
                    contentType(ContentType.Application.Json)
                    setBody(PreferencesIn(library_order = order))
                }
            // A non-2xx status becomes an ApiException, which the catch below turns into the error
            // text.
            if (!meResp.status.isSuccess()) throw ApiException(meResp.status.value, app.api.errorText(meResp))
            val me = meResp.body<Me>()
            app.me = me
            // Libraries are fetched only after the preferences PUT succeeds, so the returned list
            // already follows the saved order.
            val libsResp = app.api.send(HttpMethod.Get, "/api/libraries") { }
            if (!libsResp.status.isSuccess()) throw ApiException(libsResp.status.value, app.api.errorText(libsResp))
            val freshLibs = libsResp.body<List<Library>>()
            libs.value = freshLibs
            app.libraries = freshLibs
            app.refreshTick++
        } catch (e: Exception) {
            error.value = e.message ?: "Konnte nicht gespeichert werden."
        } finally {
            // Runs on success and on any exception, so busy never stays set.
            busy.value = false
        }
    }
}
