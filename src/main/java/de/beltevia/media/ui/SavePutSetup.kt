/*
 * Configures the PUT request made by saveMailCatalog, marking the body as JSON and tagging it with
 * MailSave type info for the client's serializer. invoke runs as the request builder block and
 * covers a null body, already-encoded OutgoingContent, and any other object to be serialized.
 */
package de.beltevia.media.ui

import io.ktor.client.request.HttpRequestBuilder
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.content.NullBody
import io.ktor.http.content.OutgoingContent
import io.ktor.util.reflect.TypeInfo
import kotlin.reflect.typeOf
import io.ktor.utils.io.InternalAPI

/** Sets up a JSON request carrying a [MailSave] body. */
@OptIn(InternalAPI::class)
class SavePutSetup(private val body: Any?) : (HttpRequestBuilder) -> Unit {
    override fun invoke(request: HttpRequestBuilder) {
        request.contentType(ContentType.Application.Json)
        when (body) {
            null -> {
                request.body = NullBody
                request.bodyType = TypeInfo(
                    MailSave::class,
                    try {
                        typeOf<MailSave>()
                    } catch (e: Throwable) {
                        // When typeOf fails, serialization has only the MailSave class to go on.
                        null
                    }
                )
            }

            is OutgoingContent -> {
                request.body = body
                // OutgoingContent is already encoded, so it bypasses serialization and carries no
                // type info.
                request.bodyType = null
            }

            else -> {
                request.body = body
                // Any other body, such as the MailSave from saveMailCatalog, gets MailSave type
                // info whatever its runtime class.
                request.bodyType = TypeInfo(
                    MailSave::class,
                    try {
                        typeOf<MailSave>()
                    } catch (e: Throwable) {
                        null
                    }
                )
            }
        }
    }
}
