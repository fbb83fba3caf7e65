package de.beltevia.media.player

import de.beltevia.media.api.Heartbeat

import io.ktor.client.request.HttpRequestBuilder
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.content.NullBody
import io.ktor.http.content.OutgoingContent
import io.ktor.util.reflect.typeInfo
import io.ktor.utils.io.InternalAPI

/**
 * Request-Konfiguration für den Heartbeat-POST: setzt Content-Type JSON und den Body.
 *
 * Behandelte Eingaben:
 *  - `null`              → NullBody, Body-Typ [Heartbeat]
 *  - [OutgoingContent]   → unverändert, ohne Body-Typ
 *  - alles andere        → unverändert, Body-Typ [Heartbeat]
 */
class HeartbeatPostBody(private val body: Any?) : (HttpRequestBuilder) -> Unit {
    /**
     * Writing body and bodyType directly needs the InternalAPI opt-in.
     */
    @OptIn(InternalAPI::class)
    override fun invoke(request: HttpRequestBuilder) {
        request.contentType(ContentType.Application.Json)
        when (val b = body) {
            null -> {
                request.body = NullBody
                request.bodyType = typeInfo<Heartbeat>()
            }
            is OutgoingContent -> {
                // Vorgebautes Content (z.B. TextContent oder NullBody) → direkt setzen.
                request.body = b
                // Prebuilt content is sent as is, so no type is given for serialization.
                request.bodyType = null
            }
            else -> {
                request.body = b
                // Any other value is declared as Heartbeat for the JSON serializer, whatever its
                // runtime class.
                request.bodyType = typeInfo<Heartbeat>()
            }
        }
    }
}
