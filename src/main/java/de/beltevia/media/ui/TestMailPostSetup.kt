/*
 * Prepares a JSON request whose body is described to the client serializer as MailPreviewIn.
 * invoke is the request builder block and picks one of three paths: a null body becomes NullBody,
 * OutgoingContent passes through unchanged, and anything else is serialized with MailPreviewIn
 * type info.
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

/** Sets up a JSON request carrying a [MailPreviewIn] body. */
@OptIn(InternalAPI::class)
class TestMailPostSetup(private val body: Any?) : (HttpRequestBuilder) -> Unit {
    override fun invoke(request: HttpRequestBuilder) {
        request.contentType(ContentType.Application.Json)
        when (body) {
            null -> {
                // A null body is sent as Ktor's NullBody marker but still tagged with
                // MailPreviewIn type info.
                request.body = NullBody
                request.bodyType = TypeInfo(
                    MailPreviewIn::class,
                    try {
                        typeOf<MailPreviewIn>()
                    } catch (e: Throwable) {
                        // A failed typeOf leaves only the class in TypeInfo.
                        null
                    }
                )
            }

            is OutgoingContent -> {
                request.body = body
                // Pre-encoded content skips serialization, so its type info is cleared.
                request.bodyType = null
            }

            else -> {
                request.body = body
                request.bodyType = TypeInfo(
                    MailPreviewIn::class,
                    try {
                        typeOf<MailPreviewIn>()
                    } catch (e: Throwable) {
                        null
                    }
                )
            }
        }
    }
}
