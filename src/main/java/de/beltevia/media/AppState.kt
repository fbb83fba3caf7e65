/*
 * Holds the app's shared Compose-observable state around one Api client and a KeyValueStore, with
 * most behavior added as extension functions on it. Preferences and saved accounts are read from
 * and written to the store on every access rather than cached. The tick and epoch counters are
 * only ever incremented, so observers react to each change. runLive keeps a server event stream
 * open while the app is visible and bumps liveTick. switchTo and addAccount park the current
 * account before clearing the session, so parkCurrent must run while me and the refresh token
 * still describe the old account.
 */
package de.beltevia.media

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import de.beltevia.media.api.Api
import de.beltevia.media.api.AppRelease
import de.beltevia.media.api.CatalogItem
import de.beltevia.media.api.Library
import de.beltevia.media.api.Me
import io.ktor.client.request.request
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpMethod
import io.ktor.http.isSuccess
import kotlin.collections.ArrayDeque
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.ui.graphics.Color
import de.beltevia.media.api.ApiException
import de.beltevia.media.api.RandomPick
import io.ktor.client.call.body
import io.ktor.client.request.parameter
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.serialization.builtins.ListSerializer

/** Geteilter Zustand der App. */
class AppState(val store: KeyValueStore) {
    val api = Api(store)
    val nav = Navigator()

    var me by mutableStateOf<Me?>(null)
    var libraries by mutableStateOf<List<Library>>(emptyList())

    var searchTick by mutableStateOf(0)

    var catalog by mutableStateOf<List<CatalogItem>>(emptyList())
    /**
     * A plain field rather than mutableStateOf, so changing it triggers no recomposition.
     */
    var catalogPreloaded = false

    var refreshTick by mutableStateOf(0)

    var liveTick by mutableStateOf(0)

    var switchEpoch by mutableStateOf(0)
    var addEpoch by mutableStateOf(0)

    /**
     * Most recent random picks, newest first, kept unique and capped at 50 by rememberRandom.
     */
    val randomHistory = ArrayDeque<String>()
    var chainSeconds = 0.0

    /** Bevorzugte Qualitaet, im Store gespeichert (Standard "auto"). */
    var qualityPref: String
        get() = store.get("quality") ?: "auto"
        set(v) = store.set("quality", v)

    /** Bevorzugte Untertitel-Einstellung, im Store gespeichert (Standard "auto"). */
    var subtitlePref: String
        get() = store.get("subtitles") ?: "auto"
        set(v) = store.set("subtitles", v)

    /**
     * Any stored value other than the exact string "false", including a missing key, counts as
     * true.
     */
    var directPlay: Boolean
        get() = store.get("direct_play") != "false"
        set(v) = store.set("direct_play", v.toString())

    /** Neueres Release laut Update-Manifest, oder null. */
    suspend fun checkUpdate(): AppRelease? {
        // Without a manifest path no request is made and null is returned.
        val manifest = getUpdateManifest() ?: return null
        return try {
            val r = api.http.request("${api.baseUrl}$manifest") {
                method = HttpMethod.Get
            }
            if (!r.status.isSuccess()) return null
            val rel: AppRelease = api.json.decodeFromString(AppRelease.serializer(), r.bodyAsText())
            // Only a strictly higher versionCode counts as an update; an equal one yields null, as
            // do network and decoding errors caught below.
            if (rel.versionCode > getAppVersionCode()) rel else null
        } catch (e: Exception) {
            null
        }
    }
}

private const val ACCOUNTS_KEY = "accounts"

val THEMES = listOf(
    Triple("rot", "Rot", Color(0xFFE50914)), Triple("gruen", "Grün", Color(0xFF1DB954)),
    Triple("blau", "Blau", Color(0xFF1E88E5)), Triple("pink", "Pink", Color(0xFFFF2D95)),
    Triple("orange", "Orange", Color(0xFFFF7B29)), Triple("silber", "Silber", Color(0xFF8A939B)),
    Triple("lila", "Lila", Color(0xFF8E44EC)), Triple("tuerkis", "Türkis", Color(0xFF00A3A3)),
)

/**
 * An unknown or null id falls back to the first entry, so themeColor(null) returns the "rot"
 * color.
 */
fun themeColor(id: String?): Color = (THEMES.firstOrNull { it.first == id } ?: THEMES[0]).third

val accent: Color get() = ThemeState.accent

val Background = Color(0xFF141414)
val Surface = Color(0xFF1F1F1F)
val textMuted = Color(0xFFB3B3B3)
val textLight = Color(0xFFF5F5F1)
val accentAmberLight = Color(0xFFFFD27A)
/**
 * The getter builds a new scheme on every read, so it picks up the current ThemeState.accent.
 */
val BelteviaColors: ColorScheme
    get() = darkColorScheme(
        primary = accent,
        onPrimary = Color.White,
        secondary = Color(0xFFB3B3B3),
        secondaryContainer = accent.copy(alpha = 0.32f),
        onSecondaryContainer = Color.White,
        background = Background,
        onBackground = Color(0xFFF5F5F1),
        surface = Surface,
        onSurface = Color(0xFFF5F5F1),
        surfaceVariant = Color(0xFF2A2A2A),
        onSurfaceVariant = textMuted,
        error = Color(0xFFFF6B6B),
        surfaceContainer = Color(0xFF1A1A1A),
        surfaceContainerHigh = Color(0xFF242424),
    )

/** Ob der Screen einer der Haupt-Tabs ist. */
fun Screen.isTab() = this is Screen.Home || this is Screen.Libraries || this is Screen.Search ||
    this is Screen.Requests || this is Screen.Profile

/**
 * For example, exclude ["a","b"] sends exclude=a&exclude=b next to library_id and unwatched. A
 * non-success status throws ApiException with the server's error text; otherwise the body is
 * decoded as RandomPick.
 */
suspend fun AppState.pickRandom(run: RandomRun, exclude: List<String> = emptyList()): RandomPick {
    // `exclude` wird je ausgeschlossener ID als eigener Query-Parameter angehängt.
    val params = buildList<Pair<String, Any?>> {
        add("library_id" to run.libraryId)
        add("unwatched" to run.unwatched)
        exclude.forEach { add("exclude" to it) }
    }
    val r = api.send(HttpMethod.Get, "/api/videos/random") { params.forEach { (k, v) -> parameter(k, v) } }
    if (!r.status.isSuccess()) throw ApiException(r.status.value, api.errorText(r))
    return r.body()
}

/**
 * Removing first keeps ids unique, so a repeated id moves to the front; beyond 50 entries the
 * oldest are dropped from the end.
 */
fun AppState.rememberRandom(id: String) {
    randomHistory.remove(id)
    randomHistory.addFirst(id)
    while (randomHistory.size > 50) randomHistory.removeLast()
}

/**
 * Hält das Konto live: verbindet sich mit dem Server-Event-Strom und erhöht `liveTick`
 * (gebündelt), sobald der Server meldet, dass sich etwas geändert hat.
 */
suspend fun AppState.runLive() {
    // Lives outside collectLatest, so after the very first connection every later connect, even
    // after the app returns to the foreground, triggers a catch-up bump.
    var connectedOnce = false
    // Nur offenhalten, solange die App im Vordergrund ist.
    AppVisibility.visible.collectLatest { visible ->
        if (!visible) return@collectLatest
        // Scopes the debounce job and the reconnect loop to one visible emission; collectLatest
        // cancels them when visibility changes.
        coroutineScope {
            var pending: Job? = null
            var delayMs = 2_000L
            fun bump() {
                pending?.cancel()
                // Debounce: each event restarts a 700 ms timer, so a burst of changes yields a
                // single liveTick increment 700 ms after the last one.
                pending = launch { delay(700); liveTick++ }
            }
            // The loop ends once the session is gone; listenEvents returning normally also leads
            // to a delay and a reconnect.
            while (isActive && api.hasSession) {
                try {
                    api.listenEvents(
                        onConnected = {
                            delayMs = 2_000
                            // Nach einem Wiederverbinden könnte seit dem Trennen etwas verpasst worden sein — nachziehen.
                            if (connectedOnce) bump()
                            connectedOnce = true
                        },
                        onChange = { bump() },
                    )
                } catch (e: CancellationException) {
                    // Rethrown so that cancellation from collectLatest or the caller is not
                    // swallowed as a connection error.
                    throw e
                } catch (e: Exception) {
                    // Getrennt oder zu — kurz warten, wieder verbinden.
                }
                delay(delayMs)
                // Successive waits are 2, 4, 8, 16, 30, 30 s; a successful connect resets them to
                // 2 s.
                delayMs = (delayMs * 2).coerceAtMost(30_000) // Backoff bis höchstens 30 s
            }
        }
    }
}

// Gespeicherte Konten liegen im lokalen Store.

/** Direkt aus dem Store — falsche JSON-Daten dürfen die UI nie crashen. Gespeichert werden höchstens 6 Konten. */
var AppState.savedAccounts: List<SavedAccount>
    get() = store.get(ACCOUNTS_KEY)
        ?.let { runCatching { api.json.decodeFromString(ListSerializer(SavedAccount.serializer()), it) }.getOrNull() }
        ?: emptyList()
    set(v) = store.set(
        ACCOUNTS_KEY,
        v.takeIf { it.isNotEmpty() }?.let { api.json.encodeToString(ListSerializer(SavedAccount.serializer()), it.take(6)) },
    )

/** Aktuelles Konto mit seinem Refresh-Token an den Anfang der gespeicherten Konten legen. */
fun AppState.parkCurrent() {
    // Returns without changes if no user is loaded or no refresh token is stored.
    val me = me ?: return
    val rt = store.get("refresh_token") ?: return
    val cur = SavedAccount(me.id, me.email, me.displayName, me.theme, me.hasSwitchPin, rt)
    // Puts the current account first and drops any older entry with the same id; the setter keeps
    // only the first 6, and an empty list clears the key.
    savedAccounts = listOf(cur) + savedAccounts.filter { it.id != me.id }
}

suspend fun AppState.switchTo(acc: SavedAccount, pin: String?) {
    // The server must accept the PIN and refresh token before any local state changes; on failure
    // it throws and nothing is parked or swapped.
    val r = api.send(HttpMethod.Post, "/api/auth/switch/check") {
        contentType(ContentType.Application.Json); setBody(SwitchCheckIn(acc.id, pin, acc.refreshToken))
    }
    if (!r.status.isSuccess()) throw ApiException(r.status.value, api.errorText(r))
    // PIN/Token ok → aktuelles Konto parken, Ziel aus der Liste nehmen und übernehmen.
    parkCurrent()
    // The target is removed after parking, so the now-active account is not listed as saved.
    savedAccounts = savedAccounts.filter { it.id != acc.id }
    api.useRefreshToken(acc.refreshToken)
    // Clearing user data forces a reload for the new account, and switchEpoch++ signals the switch
    // to observers.
    me = null; libraries = emptyList(); catalog = emptyList()
    ThemeState.accent = themeColor(acc.theme)
    switchEpoch++
}

/** Hinzufügen-Modus: das bisherige Konto bekommt einen Platz in der Liste, der Login startet „nackt". */
fun AppState.addAccount() {
    parkCurrent()
    // Cleared only after parkCurrent, which still needs the token; the login then starts without a
    // session.
    store.set("refresh_token", null)
    me = null
    addEpoch++
}
