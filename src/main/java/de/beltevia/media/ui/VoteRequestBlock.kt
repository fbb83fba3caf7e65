/*
 * Request-configuration function that marks the request as JSON and attaches the stored body,
 * tagging it with VoteIn type info so the client's serializer can encode it.
 */
package de.beltevia.media.ui

import de.beltevia.media.api.VoteIn
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.content.NullBody
import io.ktor.http.content.OutgoingContent
import io.ktor.utils.io.InternalAPI
import io.ktor.util.reflect.typeInfo

class VoteRequestBlock(body: Any?) : (HttpRequestBuilder) -> Unit {
  private val body: Any?
  init {
    this.body = body

  }
  @OptIn(InternalAPI::class)
  operator override fun invoke(request: HttpRequestBuilder) {
    request.contentType(ContentType.Application.Json)
    // Body is serialized as VoteIn unless it is already outgoing content
    when (body) {
      null -> {
        request.body = NullBody
        request.bodyType = typeInfo<VoteIn>()
      }
      is OutgoingContent -> {
        request.body = body
        request.bodyType = null
      }
      else -> {
        request.body = body
        request.bodyType = typeInfo<VoteIn>()
      }
    }
  }

}
