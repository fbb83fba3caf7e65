/*
 * Sets a Ktor request's body to JSON typed as PasswordChange. An instance acts as the
 * request-builder lambda, applying the content type before the body.
 */
package de.beltevia.media.ui

import de.beltevia.media.api.PasswordChange

import io.ktor.client.request.HttpRequestBuilder
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.content.NullBody
import io.ktor.http.content.OutgoingContent
import io.ktor.util.reflect.typeInfo
import io.ktor.utils.io.InternalAPI

/**
 * The opt-in exists because assigning body and bodyType uses Ktor's InternalAPI.
 */
@OptIn(InternalAPI::class)
class ChangePasswordPostBlock(private val body: Any?) : (HttpRequestBuilder) -> Unit {
    override fun invoke(request: HttpRequestBuilder) {
        request.contentType(ContentType.Application.Json)
        // A null body turns into NullBody. OutgoingContent passes through with a null bodyType.
        // Other values are marked PasswordChange for JSON serialization.
        if (body == null) {
            request.body = NullBody
            request.bodyType = typeInfo<PasswordChange>()
        } else when (body) {
            is OutgoingContent -> { request.body = body; request.bodyType = null }
            else -> { request.body = body; request.bodyType = typeInfo<PasswordChange>() }
        }
    }
}
