/*
 * Returns a lambda that sets the JSON content type and the LibraryIn body on whatever request it
 * is applied to.
 */
package de.beltevia.media.ui

import de.beltevia.media.api.LibraryIn
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType

/**
 * The body object is captured at creation and attached each time the lambda runs.
 */
@Suppress("FunctionName")
private fun PostBodyBuilder(body: LibraryIn): HttpRequestBuilder.() -> Unit = {
    contentType(ContentType.Application.Json)
    setBody(body)
}
