/*
 * Request-builder block that marks the request as JSON and sets its body and body type from a
 * single value given at construction.
 */
package de.beltevia.media.ui

import io.ktor.client.request.HttpRequestBuilder
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.utils.io.InternalAPI
import io.ktor.http.content.NullBody
import io.ktor.http.content.OutgoingContent
import io.ktor.util.reflect.TypeInfo
import kotlin.reflect.typeOf
import kotlinx.serialization.json.JsonObject

internal class SeasonPatchBlock(private val body: Any?) : (HttpRequestBuilder) -> Unit {
    @OptIn(InternalAPI::class)
    override fun invoke(builder: HttpRequestBuilder) {
        builder.contentType(ContentType.Application.Json)
        // A null body is sent as NullBody but is still typed as JsonObject.
        if (body == null) {
            builder.body = NullBody
            // If typeOf fails at runtime, the TypeInfo is built without a Kotlin type.
            builder.bodyType = TypeInfo(JsonObject::class, runCatching { typeOf<JsonObject>() }.getOrNull())
        } else {
            // OutgoingContent is passed on as is with no body type, while any other value is
            // tagged as JsonObject.
            if (body is OutgoingContent) {
                builder.body = body
                builder.bodyType = null
            } else {
                builder.body = body
                builder.bodyType = TypeInfo(JsonObject::class, runCatching { typeOf<JsonObject>() }.getOrNull())
            }
        }
    }
}
