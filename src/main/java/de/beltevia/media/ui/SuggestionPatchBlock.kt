package de.beltevia.media.ui

import io.ktor.client.request.HttpRequestBuilder
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.content.NullBody
import io.ktor.http.content.OutgoingContent
import io.ktor.util.reflect.TypeInfo
import io.ktor.utils.io.InternalAPI
import kotlin.reflect.typeOf

class SuggestionPatchBlock(private val body: Any?) : (HttpRequestBuilder) -> Unit {
    @OptIn(InternalAPI::class)
    override fun invoke(send: HttpRequestBuilder) {
        send.contentType(ContentType.Application.Json)
        // Null sends NullBody, ready-made OutgoingContent goes out as-is, and any other value is
        // serialized with SuggestionBody type info.
        when (val b = body) {
            null -> {
                send.body = NullBody
                send.bodyType = TypeInfo(SuggestionBody::class, typeOf<SuggestionBody>())
            }
            is OutgoingContent -> {
                send.body = b
                // Already encoded content carries no type info for serialization.
                send.bodyType = null
            }
            else -> {
                send.body = b
                send.bodyType = TypeInfo(SuggestionBody::class, typeOf<SuggestionBody>())
            }
        }
    }
}
