/*
 * Works as a request block on an HttpRequestBuilder: it sets the JSON content type and the body,
 * plus the type information that decides how the client serializes that body.
 */
package de.beltevia.media.ui

import io.ktor.client.request.HttpRequestBuilder
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.content.NullBody
import io.ktor.http.content.OutgoingContent
import io.ktor.util.reflect.TypeInfo
import io.ktor.utils.io.InternalAPI
import kotlin.reflect.typeOf

class SuggestionPostBlock(private val body: Any?) : (HttpRequestBuilder) -> Unit {
    @OptIn(InternalAPI::class)
    override fun invoke(request: HttpRequestBuilder) {
        request.contentType(ContentType.Application.Json)
        when (val b = body) {
            null -> {
                // With no body, NullBody is sent, still typed as SuggestionBody.
                request.body = NullBody
                request.bodyType = TypeInfo(SuggestionBody::class, typeOf<SuggestionBody>())
            }
            is OutgoingContent -> {
                // OutgoingContent already holds its final bytes, so bodyType is left null and no
                // conversion runs.
                request.body = b
                request.bodyType = null
            }
            else -> {
                request.body = b
                request.bodyType = TypeInfo(SuggestionBody::class, typeOf<SuggestionBody>())
            }
        }
    }
}
