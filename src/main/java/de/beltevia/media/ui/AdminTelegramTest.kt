/*
 * Posts a Telegram test request for the given event and template to the admin endpoint and reports
 * the outcome in info as a German status text. A non-success response is turned into an
 * ApiException, which the catch writes into the same state, so the caller reads either result or
 * error from info.
 */
package de.beltevia.media.ui

import androidx.compose.runtime.MutableState
import de.beltevia.media.AppState
import de.beltevia.media.api.ApiException
import io.ktor.client.call.body
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import io.ktor.http.isSuccess

suspend fun sendAdminTelegramTest(
    app: AppState,
    ev: String,
    tpl: String,
    info: MutableState<String?>
) {
    try {
        val requestBody = TelegramTestIn(ev, tpl)
        val resp = app.api.send(
            HttpMethod.Post,
            "/api/admin/wishes/telegram/test",
            {
                contentType(ContentType.Application.Json)
                setBody(requestBody)
            },
        )
        // Error statuses become an ApiException carrying the status code and the server's error
        // text, so they end in the catch below.
        if (!resp.status.isSuccess()) {
            throw ApiException(resp.status.value, app.api.errorText(resp))
        }
        val out = resp.body<TelegramTestOut>()
        // The response's with_poster flag picks which confirmation is shown.
        info.value =
            if (out.with_poster) "Testnachricht mit Poster gesendet." else "Testnachricht gesendet (ohne Poster)."
    } catch (e: ApiException) {
        info.value = e.message
    }
}
