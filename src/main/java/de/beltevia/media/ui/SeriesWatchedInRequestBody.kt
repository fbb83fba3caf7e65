/*
 * Sets a JSON content type and a body on a Ktor request, tagging plain values with SeriesWatchedIn
 * type info so the client's serializer encodes them as that type.
 */
package de.beltevia.media.ui

import de.beltevia.media.api.SeriesWatchedIn
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.content.NullBody
import io.ktor.http.content.OutgoingContent
import io.ktor.util.reflect.typeInfo
import io.ktor.utils.io.InternalAPI

@OptIn(InternalAPI::class)
class SeriesWatchedInRequestBody(private val body: Any?) : (HttpRequestBuilder) -> Unit {
   override fun invoke(request: HttpRequestBuilder) {
      request.contentType(ContentType.Application.Json)
      if (body == null) {
         request.body = NullBody
         request.bodyType = typeInfo<SeriesWatchedIn>()
      } else if (body is OutgoingContent) {
         request.body = body
         request.bodyType = null
      } else {
         request.body = body
         request.bodyType = typeInfo<SeriesWatchedIn>()
      }
   }
}
