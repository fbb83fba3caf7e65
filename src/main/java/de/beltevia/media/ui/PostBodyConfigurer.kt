/*
 * Builds a request configurer that sets the JSON content type and attaches a body to a Ktor
 * request builder. The body type recorded for serialization depends on whether the body is null,
 * ready-made outgoing content, or any other object.
 */
package de.beltevia.media.ui

import de.beltevia.media.api.FavoriteCreate
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.content.NullBody
import io.ktor.http.content.OutgoingContent
import io.ktor.util.reflect.typeInfo
import io.ktor.utils.io.InternalAPI

/** Hängt einen JSON-Body samt contentType und Body-Typ an den Request an. */
@OptIn(InternalAPI::class)
class PostBodyConfigurer(private val body: Any?) : (HttpRequestBuilder) -> Unit {
    /**
     * Sets the content type before the body, so the header is present whichever branch runs.
     */
    override fun invoke(request: HttpRequestBuilder) {
        request.contentType(ContentType.Application.Json)
        val b = body
        when {
            // A null body becomes NullBody, but it still carries the FavoriteCreate type info.
            b == null -> {
                request.body = NullBody
                request.bodyType = typeInfo<FavoriteCreate>()
            }
            // Already-encoded content is sent as is, so no type info is given for serialization.
            b is OutgoingContent -> { // z. B. bereits serialisierter JSON-Body
                request.body = b
                request.bodyType = null
            }
            else -> {
                // Any other object is tagged as FavoriteCreate, whatever its actual class.
                request.body = b
                request.bodyType = typeInfo<FavoriteCreate>()
            }
        }
    }
}
