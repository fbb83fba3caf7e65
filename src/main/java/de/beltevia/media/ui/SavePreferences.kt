/*
 * Extension properties read the two playback preferences from the signed-in user, and the setters
 * save one of them with a PUT to the preferences endpoint. Each setter creates throwaway Compose
 * states and calls a savePreferences overload. That overload replaces app.me with the returned
 * user on success. On any exception it flips the toggle state back and writes a message into the
 * error state, which the setter then rethrows as an exception.
 */
package de.beltevia.media.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import de.beltevia.media.AppState
import de.beltevia.media.api.ApiException
import de.beltevia.media.api.Me
import de.beltevia.media.api.PreferencesIn
import io.ktor.client.call.body
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.statement.HttpResponse
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import io.ktor.http.content.NullBody
import io.ktor.http.content.OutgoingContent
import io.ktor.http.isSuccess
import io.ktor.util.reflect.TypeInfo
import io.ktor.utils.io.InternalAPI
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlin.reflect.typeOf

/** Zufallswiedergabe überspringt Gesehenes (Nutzer-Einstellung); ohne Nutzer true. */
val AppState.skipWatched: Boolean get() = me?.randomSkipWatched ?: true

/** Intros automatisch überspringen (Nutzer-Einstellung); ohne Nutzer false. */
val AppState.skipIntro: Boolean get() = me?.skipIntroAuto ?: false

/** Speichert „Gesehenes überspringen“; app.me wird ersetzt, ein Fehler wird geworfen. */
suspend fun AppState.setSkipWatched(v: Boolean) {
    // A nullable String state selects the private overload, and null afterwards means the catch
    // block never ran.
    val error = mutableStateOf<String?>(null)
    savePreferences(this, v, mutableStateOf(v), error)
    // The catch in savePreferences also swallows CancellationException, so this rethrows
    // cancellation instead of reporting it as a save error.
    currentCoroutineContext().ensureActive()
    error.value?.let { throw Exception(it) }
}

/** Speichert „Intros automatisch überspringen“; app.me wird ersetzt, ein Fehler wird geworfen. */
suspend fun AppState.setSkipIntro(v: Boolean) {
    // A non-null String state selects the public overload, which differs from the private one only
    // in this type argument.
    val error = mutableStateOf("")
    savePreferences(this, v, mutableStateOf(v), error)
    currentCoroutineContext().ensureActive()
    if (error.value.isNotEmpty()) throw Exception(error.value)
}

private suspend fun savePreferences(
    app: AppState,
    v: Boolean,
    skipWatched: MutableState<Boolean>,
    prefError: MutableState<String?>,
) {
    try {
        val api = app.api
        val r = api.send(HttpMethod.Put, "/api/auth/me/preferences", SkipWatchedPreferencesBody(PreferencesIn(v)))
        // A non-2xx status becomes an ApiException carrying the server's error text, so it lands
        // in the same catch as network or parsing failures.
        if (!r.status.isSuccess()) throw ApiException(r.status.value, api.errorText(r))
        // app.me is replaced only after a successful status and a parsed body, so the skipWatched
        // and skipIntro getters reflect what the server stored.
        app.me = r.body<Me>()
    } catch (e: Exception) {
        // Revert the toggle when saving fails
        skipWatched.value = !v
        prefError.value = e.message ?: "Konnte nicht gespeichert werden."
    }
}

/**
 * Both overloads erase to the same JVM signature, so this name keeps them apart in bytecode, while
 * Kotlin callers still choose by the prefError type.
 */
@JvmName("saveSkipIntroPreference")
suspend fun savePreferences(
    app: AppState,
    v: Boolean,
    skipIntro: MutableState<Boolean>,
    prefError: MutableState<String>,
) {
    try {
        val response: HttpResponse = app.api.send(HttpMethod.Put, "/api/auth/me/preferences",
            ProfileScreenPreferencesBody(PreferencesIn(skipIntroAuto = v)))
        if (!response.status.isSuccess()) {
            throw ApiException(response.status.value, app.api.errorText(response))
        }
        val me: Me = response.body<Me>()

        app.me = me
    } catch (e: Exception) {
        // Revert the toggle when the preference could not be stored
        skipIntro.value = !v
        prefError.value = e.message ?: "Konnte nicht gespeichert werden."
    }
}

/**
 * Configures the request exactly as SkipWatchedPreferencesBody does, kept as a private copy for
 * the skip-intro save.
 */
private class ProfileScreenPreferencesBody(private val body: Any?) : (HttpRequestBuilder) -> Unit {
    @OptIn(InternalAPI::class)
    override fun invoke(request: HttpRequestBuilder) {
        request.contentType(ContentType.Application.Json)
        when(body) {
            null -> {
                request.body = NullBody
                request.bodyType = TypeInfo(
                    type = PreferencesIn::class,
                    kotlinType = try { typeOf<PreferencesIn>() } catch (_: Throwable) { null },
                )
            }
            is OutgoingContent -> {
                request.body = body
                request.bodyType = null
            }
            else -> {
                request.body = body
                request.bodyType = TypeInfo(
                    type = PreferencesIn::class,
                    kotlinType = try { typeOf<PreferencesIn>() } catch (_: Throwable) { null },
                )
            }
        }
    }
}
