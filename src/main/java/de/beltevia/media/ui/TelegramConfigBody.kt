package de.beltevia.media.ui

import de.beltevia.media.api.TelegramConfig
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType

// Request setup for sending a TelegramConfig as a JSON body.
class TelegramConfigBody(private val body: TelegramConfig) : (HttpRequestBuilder) -> Unit {
    override fun invoke(request: HttpRequestBuilder) {
        // The JSON content type lets content negotiation serialize the TelegramConfig object into
        // the request body.
        request.contentType(ContentType.Application.Json); request.setBody(body)
    }
}
