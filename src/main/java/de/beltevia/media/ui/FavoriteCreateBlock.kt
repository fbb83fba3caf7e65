/*
 * Wraps an optional FavoriteCreate in a function object that, when applied to a Ktor request
 * builder, marks the request as JSON and attaches the value as its body.
 */
package de.beltevia.media.ui

import de.beltevia.media.api.FavoriteCreate
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType

/** Request block that sends a FavoriteCreate body as JSON. */
internal class FavoriteCreateBlock(private val body: FavoriteCreate?) :
    (HttpRequestBuilder) -> Unit {
    /**
     * Only changes the given builder; the request is sent later by whoever runs the builder.
     */
    override fun invoke(request: HttpRequestBuilder) {
        request.contentType(ContentType.Application.Json)
        request.setBody(body)
    }
}
