package de.beltevia.media.ui

import de.beltevia.media.api.NameIn

import io.ktor.client.request.HttpRequestBuilder
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.content.NullBody
import io.ktor.http.content.OutgoingContent
import io.ktor.util.reflect.TypeInfo
import io.ktor.utils.io.InternalAPI

import kotlin.reflect.typeOf

/**
 * Sets JSON content; any body that is not OutgoingContent is tagged as NameIn for serialization,
 * so callers must pass a NameIn.
 */
@OptIn(InternalAPI::class)
class AddToListPostBlock(private val body: Any?) : (HttpRequestBuilder) -> Unit {
    override fun invoke(send: HttpRequestBuilder) {
        send.contentType(ContentType.Application.Json)
        if (body == null) {
            send.body = NullBody
            // A throwing typeOf leaves the Kotlin type null instead of failing the request.
            send.bodyType = TypeInfo(NameIn::class, try { typeOf<NameIn>() } catch (e: Throwable) { null })
        } else when (body) {
            is OutgoingContent -> { send.body = body; send.bodyType = null }
            else -> { send.body = body; send.bodyType = TypeInfo(NameIn::class, try { typeOf<NameIn>() } catch (e: Throwable) { null }) }
        }
    }
}
