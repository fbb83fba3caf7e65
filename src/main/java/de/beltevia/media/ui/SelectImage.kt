/*
 * Posts the selected image type and the candidate URL as JSON to selectPath, then reports the
 * outcome to onDone as a short status message.
 */
package de.beltevia.media.ui

import androidx.compose.runtime.MutableState
import de.beltevia.media.AppState
import de.beltevia.media.api.ApiException
import de.beltevia.media.api.ImageCandidate
import de.beltevia.media.api.ImageSelect
import io.ktor.client.call.body
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import kotlinx.serialization.json.JsonElement

/** Bild-Kandidat uebernehmen. */
internal suspend fun selectImage(
    app: AppState, selectPath: String, c: ImageCandidate,
    onDone: (String) -> Unit, typeState: MutableState<String>,
) {
    try {
        val response = app.api.send(HttpMethod.Post, selectPath) {
            contentType(ContentType.Application.Json)
            setBody(ImageSelect(typeState.value, c.url))
        }
        // A non-success status becomes an ApiException, so its error text reaches onDone through
        // the catch below.
        if (!response.status.isSuccess()) {
            throw ApiException(response.status.value, app.api.errorText(response))
        }
        // The JSON body is read but its value is unused.
        response.body<JsonElement>()
        // The label comes from IMAGE_LABEL, or is the raw type key if no label exists.
        onDone("${IMAGE_LABEL[typeState.value] ?: typeState.value} übernommen.")
    } catch (e: ApiException) {
        onDone(e.message ?: "Fehler")
    }
}
