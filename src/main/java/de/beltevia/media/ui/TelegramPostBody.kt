package de.beltevia.media.ui

import io.ktor.client.request.HttpRequestBuilder
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.content.NullBody
import io.ktor.http.content.OutgoingContent
import io.ktor.util.reflect.typeInfo
import io.ktor.utils.io.InternalAPI

/**
 * Direct body and bodyType assignment needs this opt-in.
 */
@OptIn(InternalAPI::class)
class TelegramPostBody(private val body: Any?) : (HttpRequestBuilder) -> Unit {
    override fun invoke(b: HttpRequestBuilder) {
        b.contentType(ContentType.Application.Json)
        // Ready-made OutgoingContent is sent as-is with no bodyType; null becomes an empty body;
        // anything else is serialized under TelegramTestIn's type info.
        when (val out = body) {
            null -> {
                b.body = NullBody
                b.bodyType = typeInfo<TelegramTestIn>()
            }
            is OutgoingContent -> {
                b.body = out
                b.bodyType = null
            }
            else -> {
                b.body = out
                b.bodyType = typeInfo<TelegramTestIn>()
            }
        }
    }
}
