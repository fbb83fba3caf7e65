/*
 * Request-builder callback that marks the request as JSON and attaches the body it was given at
 * construction, so it fits wherever an HttpRequestBuilder block is expected.
 */
package de.beltevia.media.ui

import de.beltevia.media.api.SystemMail
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.content.OutgoingContent
import io.ktor.util.reflect.typeInfo

// Sends the body as JSON, typed as SystemMail unless it is already outgoing content
class AdminMailBodyBuilder(
    private val body: Any?
) : (HttpRequestBuilder) -> Unit {
    override fun invoke(request: HttpRequestBuilder) {
        request.contentType(ContentType.Application.Json)
        // A null body is still set, with SystemMail type info, instead of being skipped.
        if (body == null) {
            request.setBody(null, typeInfo<SystemMail>())
        } else if (body is OutgoingContent) {
            // Content that is already encoded is attached without any type info.
            request.setBody(body)
        } else {
            request.setBody(body, typeInfo<SystemMail>())
        }
    }
}
