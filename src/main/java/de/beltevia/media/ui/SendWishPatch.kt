/*
 * Updates a single wish through the shared api client and turns any non-success HTTP status into
 * an ApiException carrying the status code and error text.
 */
package de.beltevia.media.ui

import de.beltevia.media.AppState
import de.beltevia.media.api.ApiException
import de.beltevia.media.api.Wish
import de.beltevia.media.api.WishPatch
import io.ktor.client.call.body
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import io.ktor.http.isSuccess

// Sends a PATCH with WishPatch(true) for the wish and decodes the returned Wish.
internal suspend fun sendWishPatch(app: AppState, wish: Wish) {
    val resp = app.api.send(HttpMethod.Patch, "/api/wishes/${wish.id}") {
        contentType(ContentType.Application.Json)
        setBody(WishPatch(true))
    }
    // The decoded Wish is discarded, but a body that fails to decode still throws.
    if (resp.status.isSuccess()) resp.body<Wish>() else throw ApiException(resp.status.value, app.api.errorText(resp))
}
