/*
 * Turns the edited series form into a metadata update, sends it as a JSON PUT to the admin series
 * endpoint, and writes the outcome into infoState. Text fields are trimmed, and blank optional
 * ones are sent as null. Genre names are matched to catalogue ids. Only a successful response
 * advances tickState and refreshTick. An ApiException becomes the shown message, and any other
 * exception propagates.
 */
package de.beltevia.media.ui

import androidx.compose.runtime.MutableState

import de.beltevia.media.AppState
import de.beltevia.media.api.ApiException
import de.beltevia.media.api.Genre
import de.beltevia.media.api.SeriesEdit
import de.beltevia.media.api.SeriesEditIn

import io.ktor.client.call.body
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import io.ktor.http.isSuccess

import kotlinx.serialization.json.JsonElement

internal suspend fun AppState.saveSeriesMetadata(
    genres: List<Genre>,
    id: String,
    edit: SeriesEdit,
    titleState: MutableState<String>,
    originalState: MutableState<String>,
    sortState: MutableState<String>,
    descState: MutableState<String>,
    yearState: MutableState<String>,
    lockedState: MutableState<Boolean>,
    tickState: MutableState<Int>,
    infoState: MutableState<String?>,
) {
    val msg =
        try {
            // Keeps catalogue genres whose name matches an edited name, ignoring case, and drops
            // unmatched names. For example, edit "drama" with catalogue "Drama" (id 7) yields [7].
            val ids = genres.filter { g -> edit.genres.any { it.equals(g.name, ignoreCase = true) } }.map { it.id }
            val body =
                SeriesEditIn(
                    title = titleState.value.trim(),
                    originalName = originalState.value.trim().takeIf { it.isNotBlank() },
                    sortTitle = sortState.value.trim().takeIf { it.isNotBlank() },
                    overview = descState.value.trim().takeIf { it.isNotBlank() },
                    year = yearState.value.toIntOrNull(),
                    posterUrl = edit.posterUrl,
                    backdropUrl = edit.backdropUrl,
                    logoUrl = edit.logoUrl,
                    genreIds = ids,
                    cast = edit.cast,
                    locked = lockedState.value,
                )
            api.send(
                HttpMethod.Put,
                "/api/admin/series/$id/metadata",
            ) {
                contentType(ContentType.Application.Json)
                setBody(body)
            }.let { r ->
                if (!r.status.isSuccess()) throw ApiException(r.status.value, api.errorText(r))
                r.body<JsonElement>()
            }
            // Both counters change only after a successful save, so observers refresh only on real
            // updates.
            tickState.value++
            refreshTick++
            "Gespeichert."
        } catch (e: ApiException) {
            e.message
        }
    infoState.value = msg
}
