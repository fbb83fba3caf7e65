/*
 * Configures a Ktor request to send its body as JSON and serves as the builder block that the
 * skip-watched save passes to api.send.
 */
package de.beltevia.media.ui

import de.beltevia.media.api.PreferencesIn
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.content.NullBody
import io.ktor.http.content.OutgoingContent
import io.ktor.util.reflect.TypeInfo
import io.ktor.utils.io.InternalAPI
import kotlin.reflect.typeOf

internal class SkipWatchedPreferencesBody(private val body: Any?) : (HttpRequestBuilder) -> Unit {
    @OptIn(InternalAPI::class)
    override fun invoke(request: HttpRequestBuilder) {
        request.contentType(ContentType.Application.Json)
        // Null becomes NullBody, ready-made OutgoingContent is sent untouched without type info,
        // and anything else is tagged as PreferencesIn so the client's serializer encodes it with
        // that type.
        when(body) {
            null -> {
                request.body = NullBody
                // If typeOf fails at runtime, kotlinType falls back to null and only the class is
                // given.
                request.bodyType = TypeInfo(
                    type = PreferencesIn::class,
                    kotlinType = try { typeOf<PreferencesIn>() } catch (_: Throwable) { null },
                )
            }
            is OutgoingContent -> {
                request.body = body
                request.bodyType = null
            }
            else -> {
                request.body = body
                request.bodyType = TypeInfo(
                    type = PreferencesIn::class,
                    kotlinType = try { typeOf<PreferencesIn>() } catch (_: Throwable) { null },
                )
            }
        }
    }
}
