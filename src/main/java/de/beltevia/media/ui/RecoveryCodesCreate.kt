package de.beltevia.media.ui

import androidx.compose.runtime.MutableState
import de.beltevia.media.AppState
import de.beltevia.media.api.ApiException
import io.ktor.client.call.body
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import io.ktor.http.isSuccess

// Requests new recovery codes for the entered code, then reloads the recovery status.
private suspend fun RecoveryCodesCreate(
    app: AppState,
    code: MutableState<String>,
    codes: MutableState<List<String>?>,
    asking: MutableState<Boolean>,
    status: MutableState<RecoveryStatus>,
    error: MutableState<String?>,
    busy: MutableState<Boolean>,
) {
    // busy is cleared on every exit, even when a non-ApiException propagates.
    try {
        val response = app.api.send(HttpMethod.Post, "/api/auth/recovery-codes") {
            contentType(ContentType.Application.Json); setBody(RecoveryCreate(code.value))
        }
        // Non-success statuses become ApiException so the catch shows the server's error text.
        if (!response.status.isSuccess()) throw ApiException(response.status.value, app.api.errorText(response))
        codes.value = response.body<RecoveryCodesOut>().codes
        // The code is cleared only on success; a failed request keeps it and the prompt open.
        asking.value = false; code.value = ""; loadRecoveryStatus(app, status)
    } catch (e: ApiException) { error.value = e.message
    } finally { busy.value = false } }
