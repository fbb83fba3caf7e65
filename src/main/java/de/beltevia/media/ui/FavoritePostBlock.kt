/*
 * Configures a favorite POST request as JSON and decides on each call how its body is serialized.
 * A null body becomes NullBody, ready OutgoingContent goes out untyped, and any other value is
 * declared as FavoriteNameIn.
 */
package de.beltevia.media.ui

import de.beltevia.media.api.FavoriteNameIn
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.content.NullBody
import io.ktor.http.content.OutgoingContent
import io.ktor.util.reflect.typeInfo
import io.ktor.utils.io.InternalAPI

internal class FavoritePostBlock(
    private val body: Any?,
) : (HttpRequestBuilder) -> Unit {
    @OptIn(InternalAPI::class)
    override fun invoke(request: HttpRequestBuilder) {
        request.contentType(ContentType.Application.Json)
        when {
            body == null -> {
                request.body = NullBody
                request.bodyType = typeInfo<FavoriteNameIn>()
            }

            body is OutgoingContent -> {
                request.body = body
                // Prebuilt content needs no serializer, so its type info is cleared.
                request.bodyType = null
            }

            else -> {
                request.body = body
                request.bodyType = typeInfo<FavoriteNameIn>()
            }
        }
    }
}
