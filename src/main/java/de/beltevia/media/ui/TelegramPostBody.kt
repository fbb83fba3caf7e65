/*
 * Sets up a request builder with a JSON body, choosing by the kind of value given. Null becomes an
 * empty body, ready-made OutgoingContent is sent as it is, and any other object is handed over for
 * serialization.
 */
package de.beltevia.media.ui

import io.ktor.client.request.HttpRequestBuilder
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.content.NullBody
import io.ktor.http.content.OutgoingContent
import io.ktor.util.reflect.typeInfo
import io.ktor.utils.io.InternalAPI

@OptIn(InternalAPI::class)
class TelegramPostBody(private val body: Any?) : (HttpRequestBuilder) -> Unit {
    override fun invoke(request: HttpRequestBuilder) {
        request.contentType(ContentType.Application.Json)
        when (val out = body) {
            null -> {
                request.body = NullBody
                request.bodyType = typeInfo<TelegramTestIn>()
            }
            is OutgoingContent -> {
                request.body = out
                request.bodyType = null
            }
            else -> {
                request.body = out
                // The declared type is always TelegramTestIn, whatever the object's actual class
                // is.
                request.bodyType = typeInfo<TelegramTestIn>()
            }
        }
    }
}
