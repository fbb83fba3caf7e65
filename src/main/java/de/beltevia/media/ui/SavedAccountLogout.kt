/*
 * Logs out a saved secondary session, turning any failure, including a non-success status, into a
 * failed Result rather than a thrown exception.
 */
package de.beltevia.media.ui

import de.beltevia.media.AppState
import de.beltevia.media.SavedAccount
import de.beltevia.media.api.ApiException
import de.beltevia.media.api.RefreshRequest

import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import io.ktor.http.isSuccess

/**
 * Meldet eine gespeicherte Zweit-Sitzung ab —
 * `POST /api/auth/logout` mit deren Refresh-Token.
 */
internal suspend fun logoutSavedAccount(state: AppState, account: SavedAccount): Result<Unit> =
    runCatching {
        state.api.send(HttpMethod.Post, "/api/auth/logout") {
            contentType(ContentType.Application.Json)
            setBody(RefreshRequest(account.refreshToken))
        }.also { if (!it.status.isSuccess()) throw ApiException(it.status.value, state.api.errorText(it)) }
        // Ends the block with Unit so runCatching yields Result<Unit> instead of wrapping the
        // response.
        Unit
    }
