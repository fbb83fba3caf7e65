package de.beltevia.media.ui

import de.beltevia.media.api.WishPatch
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType

/** Setzt JSON als Content-Type und [b] als Body des Requests. */
internal fun HttpRequestBuilder.jsonPatch(b: WishPatch) {
    // Declares the body as JSON so the server reads the serialized WishPatch.
    contentType(ContentType.Application.Json)
    setBody(b)
}
