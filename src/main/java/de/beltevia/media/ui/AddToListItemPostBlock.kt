/*
 * Gives a Ktor request a JSON body typed as ListItemIn. An instance stands in for the
 * request-builder lambda, and when invoked it sets the content type before the body.
 */
package de.beltevia.media.ui

import de.beltevia.media.api.ListItemIn

import io.ktor.client.request.HttpRequestBuilder
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.content.NullBody
import io.ktor.http.content.OutgoingContent
import io.ktor.util.reflect.typeInfo
import io.ktor.utils.io.InternalAPI

/**
 * Writing body and bodyType directly on HttpRequestBuilder requires opting into Ktor's
 * InternalAPI.
 */
@OptIn(InternalAPI::class)
class AddToListItemPostBlock(private val body: Any?) : (HttpRequestBuilder) -> Unit {
    override fun invoke(request: HttpRequestBuilder) {
        request.contentType(ContentType.Application.Json)
        // A null body becomes NullBody. OutgoingContent is already encoded, so it gets no
        // bodyType. Any other value is tagged as ListItemIn for the JSON serializer.
        if (body == null) {
            request.body = NullBody
            request.bodyType = typeInfo<ListItemIn>()
        } else when (body) {
            is OutgoingContent -> { request.body = body; request.bodyType = null }
            else -> { request.body = body; request.bodyType = typeInfo<ListItemIn>() }
        }
    }
}
