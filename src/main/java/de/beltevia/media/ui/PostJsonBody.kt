/*
 * Request-builder callback that marks the request as JSON and attaches the captured NameIn value
 * as its body.
 */
package de.beltevia.media.ui

import de.beltevia.media.api.NameIn

import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType

/** Sends [body] as a JSON request body. */
private class PostJsonBody(private val body: NameIn) : (HttpRequestBuilder) -> Unit {
    override fun invoke(request: HttpRequestBuilder) {
        request.contentType(ContentType.Application.Json)
        // The object is stored as-is; Ktor serializes it later, when the request is sent.
        request.setBody(body)
    }
}
