package de.beltevia.media.ui

import de.beltevia.media.AppState
import de.beltevia.media.api.ApiException
import de.beltevia.media.api.Wish
import de.beltevia.media.api.WishPatch
import io.ktor.client.call.body
import io.ktor.http.HttpMethod
import io.ktor.http.isSuccess

/**
 * Schickt `WishPatch(false)` für das Abo einer ganzen Gruppe — an den Admin- oder (ohne [admin])
 * den normalen Endpunkt. Wirft [ApiException] bei einem Fehler-Status.
 */
suspend fun patchWishGroup(admin: Boolean, app: AppState, g: WishGroup) {
    val abo = g.abo ?: return
    val path = if (admin) "/api/admin/wishes/${abo.id}" else "/api/wishes/${abo.id}"
    val r = app.api.send(HttpMethod.Patch, path) { jsonPatch(WishPatch(false)) }
    // Checked first, so error bodies reach errorText rather than Wish decoding.
    if (!r.status.isSuccess()) throw ApiException(r.status.value, app.api.errorText(r))
    // Result unused; decoding still throws on a success body that is not a Wish.
    r.body<Wish>()
}
