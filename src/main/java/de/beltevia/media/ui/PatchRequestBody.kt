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
 * Setzt den PATCH-Body als JSON mit dem Body-Typ NameIn.
 */
class PatchRequestBody(
    private val body: Any?,
) : (HttpRequestBuilder) -> Unit {
    @OptIn(InternalAPI::class)
    override fun invoke(send: HttpRequestBuilder) {
        send.contentType(ContentType.Application.Json)
        when (body) {
            null -> {
                // A null body becomes NullBody but keeps NameIn as its declared type.
                send.body = NullBody
                send.bodyType = typeInfo<NameIn>()
            }
            is OutgoingContent -> {
                send.body = body
                // Prebuilt OutgoingContent is sent unchanged, so no type info is attached for
                // serialization.
                send.bodyType = null
            }
            else -> {
                send.body = body
                send.bodyType = typeInfo<NameIn>()
            }
        }
    }
}
