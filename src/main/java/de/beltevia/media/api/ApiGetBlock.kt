/*
 * Adds each query pair as a URL parameter on a request and skips every pair whose value is null.
 */
package de.beltevia.media.api

import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.parameter

internal class ApiGetBlock(private val query: Array<out Pair<String, Any?>>) : (HttpRequestBuilder) -> Unit {
    override fun invoke(request: HttpRequestBuilder) { for ((k, v) in query) v?.let { request.parameter(k, it) } }
}
