/*
 * Turns the admin mail form state into a JSON POST to the mail-send endpoint and writes a one-line
 * outcome into resultState. On success that line is a sent count. When an ApiException is thrown,
 * the line is the exception's message instead. busyState is set back to false afterwards.
 */
package de.beltevia.media.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import de.beltevia.media.AppState
import de.beltevia.media.api.ApiException
import de.beltevia.media.api.SystemMail
import de.beltevia.media.api.SystemMailResult
import io.ktor.client.call.body
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import kotlinx.coroutines.CoroutineScope

/** Sendet die System-Mail an die gewählten (oder alle) Nutzer und zeigt das Ergebnis an. */
internal class AdminMailSendLambda(
    private val app: AppState,
    private val chosen: SnapshotStateList<String>,
    private val allState: MutableState<Boolean>,
    private val subjectState: MutableState<String>,
    private val textState: MutableState<String>,
    private val resultState: MutableState<String?>,
    private val busyState: MutableState<Boolean>,
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        resultState.value = try {
            val api = app.api
            // userIds is null when allState is set; otherwise it is a copy of the chosen IDs. Only
            // the subject is trimmed, and the text is sent unchanged.
            val mail = SystemMail(
                userIds = if (allState.value) null else chosen.toList(),
                subject = subjectState.value.trim(),
                text = textState.value,
            )
            val response = api.send(HttpMethod.Post, "/api/admin/mail/send") {
                contentType(ContentType.Application.Json)
                setBody(mail)
            }
            if (!response.status.isSuccess()) {
                // Throwing here sends a non-success status down the same catch path as other
                // ApiExceptions, so the error text ends up in resultState.
                throw ApiException(response.status.value, api.errorText(response))
            }
            val result: SystemMailResult = response.body()
            // For example, sent = 5 with two failed entries gives "Gesendet an 5 Nutzer, 2
            // fehlgeschlagen."; with no failed entries it is just "Gesendet an 5 Nutzer."
            val fehler = if (result.failed.isEmpty()) "" else ", ${result.failed.size} fehlgeschlagen"
            "Gesendet an ${result.sent} Nutzer$fehler."
        } catch (e: ApiException) {
            e.message
        }
        busyState.value = false
    }
}
