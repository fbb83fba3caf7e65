package de.beltevia.media.ui

import de.beltevia.media.api.PasswordChange

import io.ktor.client.request.HttpRequestBuilder
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.content.NullBody
import io.ktor.http.content.OutgoingContent
import io.ktor.util.reflect.TypeInfo
import io.ktor.utils.io.InternalAPI

import kotlin.reflect.typeOf

/**
 * Sets JSON; OutgoingContent is sent as is with no bodyType, while other bodies are serialized as
 * PasswordChange whatever their class.
 */
@OptIn(InternalAPI::class)
class ChangePasswordPostBlock(private val body: Any?) : (HttpRequestBuilder) -> Unit {
    override fun invoke(send: HttpRequestBuilder) {
        send.contentType(ContentType.Application.Json)
        if (body == null) {
            send.body = NullBody
            // A failing typeOf yields a null Kotlin type instead of an exception.
            send.bodyType = TypeInfo(PasswordChange::class, try { typeOf<PasswordChange>() } catch (e: Throwable) { null })
        } else when (body) {
            is OutgoingContent -> { send.body = body; send.bodyType = null }
            else -> { send.body = body; send.bodyType = TypeInfo(PasswordChange::class, try { typeOf<PasswordChange>() } catch (e: Throwable) { null }) }
        }
    }
}
