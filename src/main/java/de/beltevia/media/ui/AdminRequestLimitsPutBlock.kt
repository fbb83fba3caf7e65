/*
 * Fills an HttpRequestBuilder for the request-limits PUT. It always sets a JSON content type, then
 * picks the body and its type info from the given value.
 */
package de.beltevia.media.ui

import de.beltevia.media.api.WishLimits
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.content.NullBody
import io.ktor.http.content.OutgoingContent
import io.ktor.util.reflect.typeInfo
import io.ktor.utils.io.InternalAPI

/** Setzt JSON als Content-Type und die Anfragelimits als Body einer PUT-Anfrage. */
@OptIn(InternalAPI::class)
class AdminRequestLimitsPutBlock(private val body: Any?) : (HttpRequestBuilder) -> Unit {
    override fun invoke(requestBuilder: HttpRequestBuilder) {
        requestBuilder.contentType(ContentType.Application.Json)
        // A null value becomes NullBody, still typed as WishLimits.
        if (body == null) {
            requestBuilder.body = NullBody
            requestBuilder.bodyType = typeInfo<WishLimits>()
        } else {
            // Ready-made OutgoingContent gets no bodyType, so it is sent as is; any other value is
            // typed as WishLimits for serialization.
            if (body is OutgoingContent) {
                requestBuilder.body = body
                requestBuilder.bodyType = null
            } else {
                requestBuilder.body = body
                requestBuilder.bodyType = typeInfo<WishLimits>()
            }
        }
    }
}
