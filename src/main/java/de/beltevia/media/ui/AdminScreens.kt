package de.beltevia.media.ui

import de.beltevia.media.AppState
import de.beltevia.media.api.AdminUser
import de.beltevia.media.api.ApiException
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import io.ktor.http.isSuccess

/**
 * Setzt die Zwei-Faktor-Anmeldung eines Nutzers zurück.
 */
private suspend fun resetTwoFactor(app: AppState, user: AdminUser) {
    val response = app.api.send(
        HttpMethod.Post,
        "/api/admin/users/${user.id}/reset-2fa"
    ) {
        contentType(ContentType.Application.Json)
        // Sends an empty JSON object as the body, so the POST carries a JSON payload instead of
        // none.
        setBody(emptyMap<String, String>())
    }
    // Any non-2xx status becomes an ApiException carrying the status code and the server's error
    // text.
    if (!response.status.isSuccess()) throw ApiException(response.status.value, app.api.errorText(response))
}

/**
 * Löscht einen Nutzer.
 */
private suspend fun deleteUser(app: AppState, user: AdminUser) {
    app.api.delete("/api/admin/users/${user.id}")
}
