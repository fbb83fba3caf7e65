package de.beltevia.media.ui

import de.beltevia.media.api.ListItemIn

import io.ktor.client.request.HttpRequestBuilder
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.content.NullBody
import io.ktor.http.content.OutgoingContent
import io.ktor.util.reflect.TypeInfo
import io.ktor.utils.io.InternalAPI

import kotlin.reflect.typeOf

/**
 * Sets JSON; OutgoingContent passes through untyped, and any other body is tagged ListItemIn for
 * serialization.
 */
@OptIn(InternalAPI::class)
class AddToListItemPostBlock(private val body: Any?) : (HttpRequestBuilder) -> Unit {
    override fun invoke(send: HttpRequestBuilder) {
        send.contentType(ContentType.Application.Json)
        if (body == null) {
            send.body = NullBody
            // If typeOf throws, the Kotlin type stays null rather than failing the request.
            send.bodyType = TypeInfo(ListItemIn::class, try { typeOf<ListItemIn>() } catch (e: Throwable) { null })
        } else when (body) {
            is OutgoingContent -> { send.body = body; send.bodyType = null }
            else -> { send.body = body; send.bodyType = TypeInfo(ListItemIn::class, try { typeOf<ListItemIn>() } catch (e: Throwable) { null }) }
        }
    }
}
