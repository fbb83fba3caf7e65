/*
 * Acts as a request configurer: it marks the request as JSON and attaches the given body, choosing
 * the body type information by what kind of value it holds.
 */
package de.beltevia.media.ui

import de.beltevia.media.api.TvdbIdIn

import io.ktor.client.request.HttpRequestBuilder
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.utils.io.InternalAPI
import io.ktor.http.content.NullBody
import io.ktor.http.content.OutgoingContent
import io.ktor.util.reflect.typeInfo

class TvdbIdRequestBuilder(
    private val body: Any?,
) : (HttpRequestBuilder) -> Unit {
    @OptIn(InternalAPI::class)
    override fun invoke(request: HttpRequestBuilder) {
        request.contentType(ContentType.Application.Json)
        when {
            // With no body, NullBody is sent, still typed as TvdbIdIn.
            body == null -> {
                request.body = NullBody
                request.bodyType = typeInfo<TvdbIdIn>()
            }

            // Prebuilt content already carries its own encoding, so the type information is
            // cleared and it goes out as is.
            body is OutgoingContent -> {
                request.body = body
                request.bodyType = null
            }

            else -> {
                // Any other value is tagged as TvdbIdIn for serialization, whatever its runtime
                // class.
                request.body = body
                request.bodyType = typeInfo<TvdbIdIn>()
            }
        }
    }
}
