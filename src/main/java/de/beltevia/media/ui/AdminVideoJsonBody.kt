/*
 * Acts as a request-configuring function that marks the request as JSON and installs the given
 * body. The declared body type depends on whether the body is null, already OutgoingContent, or
 * any other value.
 */
package de.beltevia.media.ui

import io.ktor.client.request.HttpRequestBuilder
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.utils.io.InternalAPI
import io.ktor.http.content.NullBody
import io.ktor.http.content.OutgoingContent
import io.ktor.util.reflect.typeInfo
import kotlinx.serialization.json.JsonObject

class AdminVideoJsonBody(private val body: Any?) : (HttpRequestBuilder) -> Unit {
    @OptIn(InternalAPI::class)
    override fun invoke(requestBuilder: HttpRequestBuilder) {
        requestBuilder.contentType(ContentType.Application.Json)
        when {
            // A null body is sent as NullBody while still declaring JsonObject as its type.
            body == null -> {
                requestBuilder.body = NullBody
                requestBuilder.bodyType = typeInfo<JsonObject>()
            }
            // Prebuilt OutgoingContent is passed through unchanged, with bodyType cleared.
            body is OutgoingContent -> {
                requestBuilder.body = body
                requestBuilder.bodyType = null
            }
            else -> {
                // Any other value is tagged as JsonObject, whatever its actual class.
                requestBuilder.body = body
                requestBuilder.bodyType = typeInfo<JsonObject>()
            }
        }
    }
}
