/*
 * Turns a prepared JsonObject into the JSON body of a Ktor request that saves episodes.
 */
package de.beltevia.media.ui

import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType

import kotlinx.serialization.json.JsonObject

/**
 * Takes an already-built JsonObject rather than a typed model, so the caller decides the exact
 * fields sent.
 */
internal class SaveEpisodesRequestBlock(private val body: JsonObject) : (HttpRequestBuilder) -> Unit {
    override fun invoke(request: HttpRequestBuilder) {
        request.contentType(ContentType.Application.Json)
        request.setBody(body)
    }
}
