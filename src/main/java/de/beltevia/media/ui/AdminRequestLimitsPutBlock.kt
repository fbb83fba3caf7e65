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
        val body0 = body
        if (body0 == null) {
            // A null body is sent as NullBody but still typed as WishLimits.
            requestBuilder.body = NullBody
            requestBuilder.bodyType = typeInfo<WishLimits>()
        } else {
            if (body0 is OutgoingContent) {
                requestBuilder.body = body0
                // Prepared content is sent unchanged, so no type is given for serialization.
                requestBuilder.bodyType = null
            } else {
                requestBuilder.body = body0
                // Any other value is serialized as WishLimits, whatever its actual class.
                requestBuilder.bodyType = typeInfo<WishLimits>()
            }
        }
    }
}
