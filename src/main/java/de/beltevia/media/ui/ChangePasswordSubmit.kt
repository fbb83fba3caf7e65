/*
 * Posts a password change from three form fields, then clears the session with a notice and calls
 * onLoggedOut so the user signs in again. A non-success status becomes an ApiException whose
 * message goes to errorMessage, and busy is reset however run ends.
 */
package de.beltevia.media.ui

import androidx.compose.runtime.MutableState
import de.beltevia.media.AppState
import de.beltevia.media.api.ApiException
import de.beltevia.media.api.PasswordChange
import io.ktor.http.HttpMethod
import io.ktor.http.isSuccess

/** Der Passwort-Wechsel: ändert das Passwort und meldet anschließend ab,
 *  damit mit dem neuen Passwort neu angemeldet wird. */
internal class ChangePasswordSubmit(
    private val app: AppState,
    private val onLoggedOut: () -> Unit,
    private val current: MutableState<String>,
    private val code: MutableState<String>,
    private val next: MutableState<String>,
    private val errorMessage: MutableState<String?>,
    private val busy: MutableState<Boolean>,
) {
    suspend fun run() {
        try {
            val api = app.api
            val body = PasswordChange(current.value, code.value, next.value)
            val response = api.send(HttpMethod.Post, "/api/auth/password", ChangePasswordPostBlock(body))
            if (!response.status.isSuccess()) {
                // A status outside 200 to 299 carries the server's error text into the catch
                // below.
                throw ApiException(response.status.value, api.errorText(response))
            }
            app.api.clearSession("Passwort geändert. Bitte mit dem neuen Passwort anmelden.")
            // This runs only after clearSession returns, so the caller sees the logged-out state.
            onLoggedOut()
        } catch (e: ApiException) {
            errorMessage.value = e.message
        } finally {
            busy.value = false
        }
    }
}
