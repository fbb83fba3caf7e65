/*
 * Provides a Ktor request-builder block that marks the request as JSON and attaches the given
 * body, choosing the body value and its type info by what kind of value was passed.
 */
package de.beltevia.media.ui

import de.beltevia.media.api.TmdbIdIn
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.utils.io.InternalAPI
import io.ktor.http.content.NullBody
import io.ktor.http.content.OutgoingContent
import io.ktor.util.reflect.typeInfo

// Request-Block für einen JSON-POST; TmdbIdIn dient als Typ-Info des Bodys.
class JsonPostBody(private val body: Any?) : (HttpRequestBuilder) -> Unit {
    /**
     * Setting body and bodyType directly needs the InternalAPI opt-in.
     */
    @OptIn(InternalAPI::class)
    override fun invoke(request: HttpRequestBuilder) {
        request.contentType(ContentType.Application.Json)
        // Ready-made OutgoingContent is sent as is with no type info; null becomes NullBody.
        when (body) {
            null -> { request.body = NullBody; request.bodyType = typeInfo<TmdbIdIn>() }
            is OutgoingContent -> { request.body = body; request.bodyType = null }
            else -> { request.body = body; request.bodyType = typeInfo<TmdbIdIn>() }
        }
    }
}
