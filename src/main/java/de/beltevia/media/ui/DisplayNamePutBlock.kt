/*
 * Sets a JSON content type on an outgoing Ktor request and attaches the given body, tagged with
 * type info so that serialization treats it as DisplayNameBody.
 */
package de.beltevia.media.ui

import io.ktor.client.request.HttpRequestBuilder
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.content.NullBody
import io.ktor.http.content.OutgoingContent
import io.ktor.util.reflect.typeInfo
import io.ktor.utils.io.InternalAPI

/** Request configurator that sends [body] as JSON typed as [DisplayNameBody]. */
@OptIn(InternalAPI::class)
class DisplayNamePutBlock(private val body: Any?) : (HttpRequestBuilder) -> Unit {
    override fun invoke(req: HttpRequestBuilder) {
        req.contentType(ContentType.Application.Json)
        // Ready-made OutgoingContent is sent as is with no type info, while null becomes NullBody,
        // still typed as DisplayNameBody.
        when (body) {
            null -> { req.body = NullBody; req.bodyType = typeInfo<DisplayNameBody>() }
            is OutgoingContent -> { req.body = body; req.bodyType = null }
            else -> { req.body = body; req.bodyType = typeInfo<DisplayNameBody>() }
        }
    }
}
