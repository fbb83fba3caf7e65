/*
 * Builds a request-configuration lambda that marks the body as JSON and attaches the given
 * LibraryIn for a later send.
 */
package de.beltevia.media.ui

import de.beltevia.media.api.LibraryIn
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType

/**
 * Nothing is sent here; the lambda only takes effect once a caller applies it to a request.
 */
@Suppress("FunctionName")
private fun PatchBodyBuilder(body: LibraryIn): HttpRequestBuilder.() -> Unit = {
    contentType(ContentType.Application.Json)
    setBody(body)
}
