/*
 * Configures a Ktor request builder to send a JSON body, choosing how the body and its type info
 * are set from the kind of value it was given.
 */
package de.beltevia.media.ui

import de.beltevia.media.api.AdminSettings
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.content.NullBody
import io.ktor.http.content.OutgoingContent
import io.ktor.util.reflect.typeInfo
import io.ktor.utils.io.InternalAPI

/** Sends the admin settings as a JSON body. */
@OptIn(InternalAPI::class)
class AdminSettingsBody(private val body: Any?) :
    (HttpRequestBuilder) -> Unit {
    override fun invoke(
        builder: HttpRequestBuilder,
    ) {
        // The JSON content type is set first, so it applies in all three branches.
        builder.contentType(ContentType.Application.Json)
        when {
            body == null -> {
                builder.body = NullBody
                builder.bodyType = typeInfo<AdminSettings>()
            }

            // Ready-made OutgoingContent is sent as is; a null bodyType means it is not passed
            // through the serializer.
            body is OutgoingContent -> {
                builder.body = body
                builder.bodyType = null
            }

            else -> {
                // Any other value is labelled as AdminSettings so the client's serializer encodes
                // it by that type.
                builder.body = body
                builder.bodyType = typeInfo<AdminSettings>()
            }
        }
    }
}
