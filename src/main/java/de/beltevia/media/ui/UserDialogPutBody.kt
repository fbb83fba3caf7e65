/*
 * Builds a request-configuration lambda for a user PUT that marks the request as JSON and places
 * the given body into it. The branch taken decides which body type is declared, and here that type
 * is LibraryIds.
 */
package de.beltevia.media.ui

import de.beltevia.media.api.LibraryIds
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.http.ContentType
import io.ktor.http.content.NullBody
import io.ktor.http.content.OutgoingContent
import io.ktor.http.contentType
import io.ktor.util.reflect.typeInfo
import io.ktor.utils.io.InternalAPI

// A missing body is sent as NullBody; ready-made content is sent without a body type.
@OptIn(InternalAPI::class)
internal fun UserDialogPutBody(
    body: Any?,
): HttpRequestBuilder.() -> Unit = {
    contentType(ContentType.Application.Json)
    when (val b = body) {
        null -> {
            this.body = NullBody
            this.bodyType = typeInfo<LibraryIds>()
        }
        is OutgoingContent -> {
            this.body = b
            this.bodyType = null
        }
        else -> {
            this.body = b
            // Any other value is stored as is, with LibraryIds as its declared type.
            this.bodyType = typeInfo<LibraryIds>()
        }
    }
}
