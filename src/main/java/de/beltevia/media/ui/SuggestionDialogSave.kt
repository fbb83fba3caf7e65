/*
 * Saves a suggestion from the dialog's form state: it creates the suggestion with a POST when
 * there is no initial one, otherwise it PATCHes it, and then uploads or deletes its image. The
 * busy flag is raised for the whole sequence. Only ApiException is caught, and its message becomes
 * the error text. onSaved runs only after every request has succeeded.
 */
package de.beltevia.media.ui

import androidx.compose.runtime.MutableState
import de.beltevia.media.AppState
import de.beltevia.media.api.ApiException
import io.ktor.client.call.body
import io.ktor.client.request.forms.MultiPartFormDataContent
import io.ktor.client.request.forms.formData
import io.ktor.client.request.setBody
import io.ktor.http.Headers
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import io.ktor.http.isSuccess

internal suspend fun saveSuggestion(
    initialState: MutableState<Suggestion?>,
    app: AppState,
    onSaved: () -> Unit,
    busyState: MutableState<Boolean>,
    errorState: MutableState<String?>,
    areaState: MutableState<String>,
    titleState: MutableState<String>,
    textState: MutableState<String>,
    imageState: MutableState<Triple<ByteArray, String, String>?>,
    removeImageState: MutableState<Boolean>,
) {
    // Clearing the error first means a new attempt does not keep showing the previous failure's
    // message.
    busyState.value = true; errorState.value = null
    val initial = initialState.value
    try {
        val body = SuggestionBody(
            area = areaState.value,
            title = titleState.value.trim(),
            description = textState.value.trim(),
        )
        // A null initial value means create, e.g. POST /api/suggestions, while an initial id of 7
        // means PATCH /api/suggestions/7.
        val saved: Suggestion = if (initial == null) {
            val r = app.api.send(HttpMethod.Post, "/api/suggestions", SuggestionPostBlock(body))
            if (!r.status.isSuccess()) throw ApiException(r.status.value, app.api.errorText(r))
            r.body()
        } else {
            val r = app.api.send(HttpMethod.Patch, "/api/suggestions/${initial.id}", SuggestionPatchBlock(body))
            if (!r.status.isSuccess()) throw ApiException(r.status.value, app.api.errorText(r))
            r.body()
        }
        // From here on the suggestion exists, so a retry after a failed image upload patches it.
        initialState.value = saved
        val picked = imageState.value
        // Upload a newly picked image, or delete the existing one when removal was requested.
        when {
            picked != null -> {
                val (bytes, name, type) = picked
                val r = app.api.send(HttpMethod.Post, "/api/suggestions/${saved.id}/image") {
                    setBody(MultiPartFormDataContent(formData {
                        append("file", bytes, Headers.build {
                            append(HttpHeaders.ContentType, type)
                            // Quotes are removed from the file name so they cannot end the quoted
                            // filename early, e.g. a"b.png is sent as ab.png.
                            append(HttpHeaders.ContentDisposition, "filename=\"${name.replace("\"", "")}\"")
                        })
                    }))
                }
                if (!r.status.isSuccess())
                    // The text has already been stored at this point, so the message says that
                    // only the image failed.
                    throw ApiException(r.status.value, "Der Vorschlag ist gespeichert, aber das Bild nicht: ${app.api.errorText(r)}")
            }
            // A newly picked image takes priority over removal. The delete is sent only when the
            // suggestion held at the start had an image.
            removeImageState.value && initial?.imageUrl != null -> app.api.delete("/api/suggestions/${saved.id}/image")
        }
        onSaved()
    } catch (e: ApiException) {
        errorState.value = e.message
    } finally {
        // The finally block resets the busy flag even when an exception other than ApiException
        // propagates.
        busyState.value = false
    }
}
