/*
 * Posts the template's key, texts and the catalog layout to the test-mail endpoint, then shows
 * success or the API error through message.
 */
package de.beltevia.media.ui

import androidx.compose.runtime.MutableState
import de.beltevia.media.AppState
import de.beltevia.media.api.ApiException
import kotlinx.serialization.json.JsonElement

internal suspend fun sendTemplateTest(
    app: AppState,
    previewTpl: MailTpl,
    c: MailCatalog,
    message: MutableState<String?>,
) {
    message.value = try {
        // The response body is ignored; only whether the call succeeds matters.
        app.api.post<MailPreviewIn, JsonElement>(
            "/api/admin/mail/templates/test",
            MailPreviewIn(
                previewTpl.key,
                MailTplText(previewTpl.subject, previewTpl.text, previewTpl.button),
                c.layout,
            ),
        )
        "Testmail „${previewTpl.name}“ an deine Adresse geschickt (mit Beispielwerten)."
    } catch (e: ApiException) {
        // Exceptions other than ApiException are not caught here.
        e.message
    }
}
