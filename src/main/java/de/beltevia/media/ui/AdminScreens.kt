/*
 * Sends admin requests for one user through app.api and provides a page layout for admin lists.
 * resetTwoFactor posts to the user's reset endpoint and turns a failure status into an
 * ApiException; deleteUser leaves error handling to app.api.delete. Page puts a heading as the
 * first item of a full-size lazy list, then adds the caller's entries below it.
 */
package de.beltevia.media.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import de.beltevia.media.AppState
import de.beltevia.media.textMuted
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
internal suspend fun resetTwoFactor(app: AppState, user: AdminUser) {
    val response = app.api.send(
        HttpMethod.Post,
        "/api/admin/users/${user.id}/reset-2fa"
    ) {
        contentType(ContentType.Application.Json)
        // Sends an empty map as the body, so the request carries an empty JSON object matching the
        // content type set above.
        setBody(emptyMap<String, String>())
    }
    // Any status outside 2xx throws with the numeric code and the server's error text; the body is
    // not read on success.
    if (!response.status.isSuccess()) throw ApiException(response.status.value, app.api.errorText(response))
}

/**
 * Löscht einen Nutzer.
 */
internal suspend fun deleteUser(app: AppState, user: AdminUser) {
    app.api.delete("/api/admin/users/${user.id}")
}

/** Admin-Seite: Überschrift mit Untertitel, darunter die Einträge als scrollbare Liste. */
@Composable
fun Page(title: String, subtitle: String? = null, content: LazyListScope.() -> Unit) {
    LazyColumn(
        Modifier.fillMaxSize(),
        contentPadding = PaddingValues(vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        item {
            // Only the heading gets the layout's side padding here; items added by content must
            // pad themselves.
            Column(Modifier.padding(horizontal = LocalLayout.current.sidePadding)) {
                Text(title, style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
                subtitle?.let { Text(it, color = textMuted, style = MaterialTheme.typography.bodySmall) }
            }
        }
        // The caller's items follow the heading, 10 dp apart like every list item.
        content()
    }
}
