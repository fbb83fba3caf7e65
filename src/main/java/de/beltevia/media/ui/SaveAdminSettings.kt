/*
 * Builds admin settings from the form's text states, sends them with a PUT and reports the outcome
 * in info: a success text, or the ApiException message on failure; other exceptions are not caught
 * here.
 */
package de.beltevia.media.ui

import androidx.compose.runtime.MutableState
import de.beltevia.media.AppState
import de.beltevia.media.api.AdminSettings
import de.beltevia.media.api.ApiException
import de.beltevia.media.api.Smtp
import io.ktor.client.call.body
import io.ktor.http.HttpMethod
import io.ktor.http.isSuccess
import kotlinx.serialization.json.JsonElement

internal suspend fun saveAdminSettings(
    app: AppState,
    priority: MutableState<String>,
    interval: MutableState<String>,
    host: MutableState<String>, port: MutableState<String>,
    user: MutableState<String>, pw: MutableState<String>, tls: MutableState<Boolean>,
    info: MutableState<String>,
) {
    val api = app.api
    try {
        // Priority " a, ,b " becomes ["a","b"]; a non-numeric interval or port becomes null, blank
        // SMTP fields become null, and a password equal to the asterisk placeholder is sent as
        // null.
        val body = AdminSettings(
            priority.value.split(",").map { it.trim() }.filter { it.isNotEmpty() },
            interval.value.toIntOrNull(),
            Smtp(
                host.value.ifBlank { null }, port.value.toIntOrNull(), user.value.ifBlank { null },
                pw.value.ifBlank { null }.takeIf { it != "********" }, tls.value,
            ),
        )
        val resp = api.send(HttpMethod.Put, "/api/admin/settings", AdminSettingsBody(body))
        if (!resp.status.isSuccess()) {
            // Turns a non-2xx status into an ApiException so the catch below puts the server's
            // error text into info.
            throw ApiException(resp.status.value, api.errorText(resp))
        }
        resp.body<JsonElement>()
        info.value = "Gespeichert."
    } catch (e: ApiException) {
        info.value = e.message.orEmpty()
    }
}
