/*
 * Fills a Ktor request with a JSON body typed as NameIn. The instance works as the request-builder
 * lambda, setting the content type first and then the body.
 */
package de.beltevia.media.ui

import de.beltevia.media.api.NameIn

import io.ktor.client.request.HttpRequestBuilder
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.content.NullBody
import io.ktor.http.content.OutgoingContent
import io.ktor.util.reflect.typeInfo
import io.ktor.utils.io.InternalAPI

/**
 * The body and bodyType setters belong to Ktor's InternalAPI, hence the opt-in.
 */
@OptIn(InternalAPI::class)
class AddToListPostBlock(private val body: Any?) : (HttpRequestBuilder) -> Unit {
    override fun invoke(request: HttpRequestBuilder) {
        request.contentType(ContentType.Application.Json)
        // Null is sent as NullBody. Prebuilt OutgoingContent goes out as is, without type info.
        // Everything else is tagged NameIn so the serializer knows how to encode it.
        if (body == null) {
            request.body = NullBody
            request.bodyType = typeInfo<NameIn>()
        } else when (body) {
            is OutgoingContent -> { request.body = body; request.bodyType = null }
            else -> { request.body = body; request.bodyType = typeInfo<NameIn>() }
        }
    }
}
