/*
 * Supplies the JSON body of a Ktor request as a function applied to the HttpRequestBuilder;
 * PlayerController.saveProgress uses it for the progress PUT. It sets the JSON content type and
 * then stores the value in the builder's body, along with type information for serialization.
 * Ready-made OutgoingContent goes through without type information, and null becomes NullBody.
 */
package de.beltevia.media.player

import de.beltevia.media.api.ProgressIn
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.content.NullBody
import io.ktor.http.content.OutgoingContent
import io.ktor.util.reflect.TypeInfo
import io.ktor.utils.io.InternalAPI
import kotlin.reflect.typeOf

// Request-Body zum Speichern der Wiedergabe-Position als JSON.
@OptIn(InternalAPI::class)
class SaveProgressBody(private val body: Any?) : (HttpRequestBuilder) -> Unit {
    override fun invoke(request: HttpRequestBuilder) {
        request.contentType(ContentType.Application.Json)
        when (val v = body) {
            null -> {
                request.body = NullBody
                // The type information always names ProgressIn, whatever the value's class is; if
                // typeOf throws, only the class is kept.
                request.bodyType = TypeInfo(
                    ProgressIn::class,
                    try {
                        typeOf<ProgressIn>()
                    } catch (e: Throwable) {
                        null
                    },
                )
            }
            is OutgoingContent -> {
                request.body = v
                // Already serialized content needs no type information.
                request.bodyType = null
            }
            else -> {
                request.body = v
                request.bodyType = TypeInfo(
                    ProgressIn::class,
                    try {
                        typeOf<ProgressIn>()
                    } catch (e: Throwable) {
                        null
                    },
                )
            }
        }
    }
}
