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

/**
 * Configures a request to send body as JSON; a null body becomes NullBody but is still typed as
 * PreferencesIn.
 */
private class LibraryOrderPreferencesBody(private val body: Any?) : (HttpRequestBuilder) -> Unit {
    @OptIn(InternalAPI::class)
    override fun invoke(p1: HttpRequestBuilder) {
        p1.contentType(ContentType.Application.Json)
        when(body) {
            null -> {
                p1.body = NullBody
                // If typeOf throws, only the class is recorded.
                p1.bodyType = TypeInfo(
                    type = PreferencesIn::class,
                    kotlinType = try { typeOf<PreferencesIn>() } catch (_: Throwable) { null },
                )
            }
            is OutgoingContent -> {
                p1.body = body
                // Prebuilt content is sent as is, so no type is recorded.
                p1.bodyType = null
            }
            else -> {
                p1.body = body
                p1.bodyType = TypeInfo(
                    type = PreferencesIn::class,
                    kotlinType = try { typeOf<PreferencesIn>() } catch (_: Throwable) { null },
                )
            }
        }
    }
}
