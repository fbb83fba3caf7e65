package de.beltevia.media.ui

import de.beltevia.media.api.UserLimitsIn
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType

// Request setup for sending user limits as a JSON PUT body.
class UserLimitsPutRequest(private val body: UserLimitsIn) : (HttpRequestBuilder) -> Unit {
    /**
     * Every request built through this sets the JSON content type together with the same body.
     */
    override fun invoke(request: HttpRequestBuilder) {
        request.contentType(ContentType.Application.Json)
        request.setBody(body)
    }
}
