/*
 * Configures a Ktor request to send the given UserCreate as a JSON body, for use wherever a
 * request builder block is expected.
 */
package de.beltevia.media.ui

import de.beltevia.media.api.UserCreate
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType

internal class UserCreateRequest(
    private val body: UserCreate,
) : (HttpRequestBuilder) -> Unit {
    override fun invoke(builder: HttpRequestBuilder) {
        builder.contentType(ContentType.Application.Json)
        builder.setBody(body)
    }
}
