/*
 * Sets up an HTTP request as JSON that carries the ProgressIn body given at construction. It can
 * be used wherever a request-builder lambda is expected.
 */
package de.beltevia.media.player

import de.beltevia.media.api.ProgressIn

import io.ktor.client.request.HttpRequestBuilder
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.content.NullBody
import io.ktor.http.content.OutgoingContent
import io.ktor.util.reflect.TypeInfo
import io.ktor.utils.io.InternalAPI

import kotlin.reflect.typeOf

/**
 * The opt-in covers the direct writes to the builder's body and bodyType.
 */
@OptIn(InternalAPI::class)
class ProgressInRequestBlock(private val body: Any?) : (HttpRequestBuilder) -> Unit {
    override fun invoke(request: HttpRequestBuilder) {
        request.contentType(ContentType.Application.Json)
        if (body == null) {
            // A null body is still sent as NullBody typed as ProgressIn.
            request.body = NullBody
            // the reflected type may be unavailable at runtime; fall back to null
            request.bodyType = TypeInfo(ProgressIn::class, runCatching { typeOf<ProgressIn>() }.getOrNull())
        } else when (body) {
            is OutgoingContent -> {
                request.body = body
                // OutgoingContent is already encoded, so no type info is set for conversion.
                request.bodyType = null
            }
            else -> {
                request.body = body
                request.bodyType = TypeInfo(ProgressIn::class, runCatching { typeOf<ProgressIn>() }.getOrNull())
            }
        }
    }
}
