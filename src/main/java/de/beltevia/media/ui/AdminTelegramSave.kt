/*
 * Saves the admin Telegram notification settings by packing the four state values into one config
 * and sending it as a JSON PUT. The outcome text goes into info: a fixed confirmation on success,
 * or the ApiException message on failure.
 */
package de.beltevia.media.ui

import androidx.compose.runtime.MutableState
import de.beltevia.media.AppState
import de.beltevia.media.api.ApiException
import de.beltevia.media.api.TelegramConfig
import de.beltevia.media.api.TelegramEvent
import io.ktor.client.call.body
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import kotlinx.serialization.json.JsonElement

suspend fun saveAdminTelegram(
    app: AppState,
    newEnabled: MutableState<Boolean>,
    newTemplate: MutableState<String>,
    availableEnabled: MutableState<Boolean>,
    availableTemplate: MutableState<String>,
    info: MutableState<String?>,
) {
    // Only ApiException is caught here, so any other exception leaves info unchanged and reaches
    // the caller.
    info.value = try {
        val api = app.api
        // The "new" pair goes first and the "available" pair second, in TelegramConfig's parameter
        // order.
        val body = TelegramConfig(
            TelegramEvent(newEnabled.value, newTemplate.value),
            TelegramEvent(availableEnabled.value, availableTemplate.value),
        )
        val r = api.send(HttpMethod.Put, "/api/admin/wishes/telegram") {
            contentType(ContentType.Application.Json)
            setBody(body)
        }
        // A non-success status becomes an ApiException carrying the server's error text.
        if (!r.status.isSuccess()) {
            throw ApiException(r.status.value, api.errorText(r))
        }
        r.body<JsonElement>()
        "Gespeichert."
    } catch (e: ApiException) {
        e.message
    }
}
