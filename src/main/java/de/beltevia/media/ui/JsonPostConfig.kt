/*
 * Configures a Ktor request for a JSON post, choosing the body and its type information by whether
 * the body is null, outgoing content or anything else.
 */
package de.beltevia.media.ui

import io.ktor.client.request.HttpRequestBuilder
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.content.NullBody
import io.ktor.http.content.OutgoingContent
import io.ktor.utils.io.InternalAPI
import io.ktor.util.reflect.TypeInfo

import kotlin.reflect.typeOf

// Sets a JSON content type and the body, typed as DetectIn unless it is already outgoing content.
@OptIn(InternalAPI::class)
class JsonPostConfig(private val body: Any?) : (HttpRequestBuilder) -> Unit {
    override fun invoke(req: HttpRequestBuilder)
{
        req.contentType(ContentType.Application.Json)
        when (body) {
            null -> {
                // A null body becomes NullBody but keeps the same DetectIn type info as an
                // ordinary body.
                req.body = NullBody
                // If typeOf fails, runCatching leaves only the class in TypeInfo instead of
                // throwing.
                req.bodyType = TypeInfo(DetectIn::class, runCatching { typeOf<DetectIn>() }.getOrNull())
            }

            is OutgoingContent -> {
                req.body = body
                // Outgoing content is sent as given, so no body type is recorded.
                req.bodyType = null
            }

            else -> {
                req.body = body
                req.bodyType = TypeInfo(DetectIn::class, runCatching { typeOf<DetectIn>() }.getOrNull())
            }
        }
    }
}
