/*
 * Fills a Ktor request with the LockIn value as its body and labels it as JSON.
 */
package de.beltevia.media.ui

import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType

/**
 * Being a function object, it can be handed to a Ktor request call directly.
 */
internal class LockRequestBlock(private val body: LockIn) : (HttpRequestBuilder) -> Unit {
    override fun invoke(request: HttpRequestBuilder) {
        request.contentType(ContentType.Application.Json)
        request.setBody(body)
    }
}
