/*
 * Sets up a Ktor request as JSON and stores the given body, choosing the body and its type info
 * from the body's runtime kind.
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
 * Setzt den PATCH-Body als JSON mit dem Body-Typ NameIn.
 */
class PatchRequestBody(
    private val body: Any?,
) : (HttpRequestBuilder) -> Unit {
    @OptIn(InternalAPI::class)
    override fun invoke(request: HttpRequestBuilder) {
        request.contentType(ContentType.Application.Json)
        when (body) {
            null -> {
                // A null body becomes NullBody but is still tagged with the NameIn type.
                request.body = NullBody
                request.bodyType = typeInfo<NameIn>()
            }
            is OutgoingContent -> {
                // Ready-made OutgoingContent is sent as it is, with no type info, since it needs
                // no serializing.
                request.body = body
                request.bodyType = null
            }
            else -> {
                // Any other object is declared as NameIn for serialization, whatever its actual
                // class.
                request.body = body
                request.bodyType = typeInfo<NameIn>()
            }
        }
    }
}
