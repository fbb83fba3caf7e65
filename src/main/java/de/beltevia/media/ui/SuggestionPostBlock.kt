package de.beltevia.media.ui

import io.ktor.client.request.HttpRequestBuilder
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.content.NullBody
import io.ktor.http.content.OutgoingContent
import io.ktor.util.reflect.TypeInfo
import io.ktor.utils.io.InternalAPI
import kotlin.reflect.typeOf

class SuggestionPostBlock(private val body: Any?) : (HttpRequestBuilder) -> Unit {
    @OptIn(InternalAPI::class)
    override fun invoke(send: HttpRequestBuilder) {
        send.contentType(ContentType.Application.Json)
        // Null becomes NullBody, OutgoingContent is passed through unchanged, and every other
        // value is serialized using SuggestionBody type info.
        when (val b = body) {
            null -> {
                send.body = NullBody
                send.bodyType = TypeInfo(SuggestionBody::class, typeOf<SuggestionBody>())
            }
            is OutgoingContent -> {
                send.body = b
                // Pre-built content needs no type info for serialization.
                send.bodyType = null
            }
            else -> {
                send.body = b
                send.bodyType = TypeInfo(SuggestionBody::class, typeOf<SuggestionBody>())
            }
        }
    }
}
