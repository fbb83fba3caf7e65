/*
 * Sends the edited mail catalog with a PUT and stores either the catalog the server returns or an
 * error text in the given Compose states. Only ApiException is caught, so other failures propagate
 * and leave messageState unchanged.
 */
package de.beltevia.media.ui

import androidx.compose.runtime.MutableState
import de.beltevia.media.AppState
import de.beltevia.media.api.ApiException
import io.ktor.client.call.body
import io.ktor.http.HttpMethod
import io.ktor.http.isSuccess

/** Saves the edited catalog and reports the outcome through [messageState]. */
internal suspend fun saveMailCatalog(
    app: AppState,
    c: MailCatalog,
    catalogState: MutableState<MailCatalog?>,
    savedState: MutableState<MailCatalog?>,
    messageState: MutableState<String?>,
) {
    val result = try {
        // Templates are keyed by their key, and if two share a key, associate keeps the last one.
        val body = MailSave(
            c.layout,
            c.templates.associate { it.key to MailTplText(it.subject, it.text, it.button) },
        )
        val res = app.api.send(HttpMethod.Put, "/api/admin/mail/templates", SavePutSetup(body))
        // A failed status becomes an ApiException, so the catch below shows the server's error
        // text.
        if (!res.status.isSuccess()) throw ApiException(
            res.status.value,
            app.api.errorText(res)
        )
        val saved = res.body<MailCatalog>()
        catalogState.value = saved
        // Both states get the same returned object, so the edited and saved catalogs match
        // afterwards.
        savedState.value = saved
        "Gespeichert – neue Mails verwenden die Vorlagen ab sofort."
    } catch (e: ApiException) {
        e.message
    }
    messageState.value = result
}
