/*
 * Configures a Ktor request to send its body as JSON, tagged with MailPreviewIn type info so the
 * client's serializer knows what to encode. Used as a request builder block, invoke handles three
 * cases: no body, already-encoded OutgoingContent, and any other object.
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
class PreviewPostSetup(private val body: Any?) : (HttpRequestBuilder) -> Unit {
    override fun invoke(request: HttpRequestBuilder) {
        request.contentType(ContentType.Application.Json)
        when (body) {
            null -> {
                request.body = NullBody
                request.bodyType = TypeInfo(
                    MailPreviewIn::class,
                    try {
                        typeOf<MailPreviewIn>()
                    } catch (e: Throwable) {
                        // If typeOf throws, the TypeInfo keeps only the class, with a null Kotlin
                        // type.
                        null
                    }
                )
            }

            is OutgoingContent -> {
                request.body = body
                // Already-encoded content is sent as is, so no type info is attached.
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
