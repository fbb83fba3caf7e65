/*
 * Sets a JSON content type and the held body on a request, like the block Api.postUnit passes to
 * send; it reads no response.
 */
package de.beltevia.media.api

import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType

internal class ApiPostUnitBlock(private val body: Any?) : (HttpRequestBuilder) -> Unit {
    override fun invoke(request: HttpRequestBuilder) { request.contentType(ContentType.Application.Json); request.setBody(body) }
}
