package de.beltevia.media.api

import de.beltevia.media.KeyValueStore
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.engine.okhttp.OkHttp
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.plugins.timeout
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.header
import io.ktor.client.request.parameter
import io.ktor.client.request.prepareRequest
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsChannel
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import io.ktor.serialization.kotlinx.json.json
import io.ktor.utils.io.readUTF8Line
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/** Werkseinstellung (HTTPS). */
const val DEFAULT_SERVER = "https://primary.vendor.example"

/**
 * Fruehere Standard-Server-Adressen, auch als Klartext-HTTP bzw. Host ohne Schema.
 */
internal val LEGACY_SERVERS = setOf("https://legacy.vendor.example", "http://legacy.vendor.example", "legacy.vendor.example")

/** Major-Version der Client-/API-Vertragsbasis. */
const val SUPPORTED_API_VERSION = 1

/** Zentrale JSON-Anbindung an den Server. */
class Api(private val store: KeyValueStore) {

    val json = Json {
        ignoreUnknownKeys = true
        explicitNulls = false
        encodeDefaults = true
        // Together with ignoreUnknownKeys, newer server fields and enum values do not break
        // decoding.
        coerceInputValues = true // unbekannte Enum-Werte → Standard statt Absturz
    }

    val http = HttpClient(OkHttp) {
        // Fehlerantworten werden selbst ausgewertet, damit der Detailtext des Servers ankommt.
        expectSuccess = false
        install(ContentNegotiation) { json(json) }
        install(HttpTimeout) {
            connectTimeoutMillis = 15_000
            socketTimeoutMillis = 30_000
            requestTimeoutMillis = 60_000
        }
    }

    /** Server-Adresse; ohne gespeicherte Adresse gilt die eingebaute. */
    var baseUrl: String
        get() {
            val saved = store.get("server") ?: return "https://media.example"
            // Alte Standardadressen auf die eingebaute Adresse umbiegen, und zwar in
            // dieser Session UND dauerhaft gespeichert.
            if (saved.trimEnd('/') in LEGACY_SERVERS) {
                store.set("server", "https://media.example")
                return "https://media.example"
            }
            return saved
        }
        set(value) = store.set("server", value.trim().trimEnd('/'))

    /**
     * The access token is never persisted. hasSession only checks the stored refresh token.
     */
    var accessToken: String? = null      // nur im Arbeitsspeicher
        private set
    private val _sessionEnded = MutableStateFlow<String?>(null) // Grund, wenn die Sitzung endet
    val sessionEnded: StateFlow<String?> = _sessionEnded

    val hasSession get() = store.get("refresh_token") != null

    /**
     * A blank path yields null. Anything starting with "http", including https, is taken as an
     * absolute address.
     */
    fun url(path: String?): String? =
        if (path.isNullOrBlank()) null
        else if (path.startsWith("http")) path else baseUrl + path

    fun startSession(access: String, refresh: String) {
        accessToken = access
        store.set("refresh_token", refresh)
        // Resetting the reason tells observers that the session is live again.
        _sessionEnded.value = null
    }

    /** Übernimmt einen Aktualisierungstoken; das Zugriffstoken wird beim nächsten Aufruf neu geholt. */
    fun useRefreshToken(refresh: String) {
        // Dropping the access token forces send to refresh before its next request.
        accessToken = null
        store.set("refresh_token", refresh)
    }

    fun clearSession(reason: String? = null) {
        accessToken = null
        store.set("refresh_token", null)
        // An explicit logout passes null as the reason.
        _sessionEnded.value = reason
    }

    private val refreshMutex = Mutex()

    /**
     * Holt ein neues Zugriffstoken über den Aktualisierungstoken.
     * Gibt true zurück, wenn frisch ein Token da ist – entweder weil es eben geholt
     * wurde oder weil ein parallel gestarteter Aufruf es schon erledigt hat.
     * @param seenToken das Token, mit dem der aufrufende Request sein 401 bekam. Ist es
     *   nicht mehr das aktuelle, hat ein anderer Request bereits erneuert und die
     *   Rotation muss übersprungen werden (sonst wird der frisch gedrehte Token verworfen).
     */
    suspend fun refresh(seenToken: String? = accessToken): Boolean = refreshMutex.withLock {
        // If another call already replaced the token this caller got its 401 with, skip the
        // rotation and report success. With seenToken null, any token present counts as fresh.
        if (accessToken != null && accessToken != seenToken) return true
        val rt = store.get("refresh_token") ?: return false
        val r = try {
            http.request {
                url("$baseUrl/api/auth/refresh")
                method = HttpMethod.Post
                contentType(ContentType.Application.Json)
                setBody(RefreshRequest(rt))
            }
        } catch (e: Exception) {
            throwIfCancelled(e)   // Abbruch ist kein Netzfehler
            // A network failure during refresh leaves the refresh token in place.
            throw ApiException(0, connectionError(e)) // getrennt werden wir damit noch nicht
        }
        if (!r.status.isSuccess()) {
            // Nur die Ablehnung des Aktualisierungstokens selbst wirft ab. Andere Fehler
            // lassen die Sitzung bestehen.
            if (r.status.value == 401) {
                // Only a rejected refresh token ends the session. The server's text, or a
                // fallback, becomes the reason in sessionEnded.
                clearSession(errorText(r).ifBlank { "Bitte neu anmelden." })
                return false
            }
            throw ApiException(r.status.value, errorText(r))
        }
        val tk = r.body<TokenResponse>()
        accessToken = tk.accessToken
        // If the server sends no new refresh token, the stored one stays valid.
        tk.refreshToken?.let { store.set("refresh_token", it) }
        return true
    }

    /** Führt einen Request aus; bei 401 wird das Token erneuert und genau einmal wiederholt. */
    suspend fun send(method: HttpMethod, path: String, configure: HttpRequestBuilder.() -> Unit = {}): HttpResponse {
        /**
         * Ein einzelner Aufruf. Nur lesende Anfragen (GET) werden bei einem
         * Verbindungsfehler einmal wiederholt, schreibende nicht. Abgebrochene Aufrufe
         * werfen weiter, damit sie sich wie ein Abbruch verhalten statt als Fehlermeldung.
         */
        suspend fun once(): HttpResponse {
            var attempt = 0
            while (true) {
                attempt++
                try {
                    return http.request {
                        url(baseUrl + path)
                        this.method = method
                        accessToken?.let { bearerAuth(it) }
                        configure()
                    }
                } catch (e: ApiException) {
                    // An ApiException thrown inside configure already carries its message and must
                    // not be reworded as a connection error.
                    throw e  // schon in Klartext übersetzt, nicht noch einmal übersetzen
                } catch (e: Exception) {
                    throwIfCancelled(e)
                    println("Medienapp: $method $path fehlgeschlagen (Versuch $attempt): $e")
                    // Only GET is repeated, and at most twice in total, with a 400 ms pause. A
                    // write that fails is never sent a second time.
                    if (method != HttpMethod.Get || attempt >= 2) throw ApiException(0, connectionError(e))
                    delay(400)
                }
            }
        }

        // After a restart only the refresh token is stored, so the first call has to fetch an
        // access token before sending.
        if (accessToken == null && hasSession) refresh(null)
        // Remember the token this request goes out with, so refresh can tell whether a parallel
        // call has already rotated it.
        val usedToken = accessToken
        val first = once()
        // A 401 without a stored refresh token has no recovery, so it is handed back unchanged.
        if (first.status.value != 401 || !hasSession) return first
        // When the refresh fails, the session is already cleared. The original 401 goes back so
        // that decode turns it into an ApiException.
        if (!refresh(usedToken)) return first
        // There is only one retry. A second 401 is returned as is.
        return once()
    }

    /** Bricht ab, wenn der Aufruf abgebrochen wurde. Ein Abbruch ist kein
     *  Verbindungsproblem und darf nicht als Meldung erscheinen. */
    suspend fun throwIfCancelled(e: Exception) {
        if (e is kotlinx.coroutines.CancellationException) throw e
        // If the coroutine is no longer active, the exception is most likely a result of the
        // cancellation and is raised as one.
        if (!currentCoroutineContext().isActive) {
            throw kotlinx.coroutines.CancellationException("abgebrochen")
        }
    }

    /** Eine Verbindungsstörung in einem verständlichen Satz, mit dem Fehlertyp zur
     *  Diagnose. */
    fun connectionError(e: Exception): String {
        val kind = e::class.simpleName ?: "Fehler"
        return when {
            kind.contains("Timeout", true) ->
                "Der Server antwortet gerade nicht rechtzeitig. Bitte erneut versuchen."
            kind.contains("UnknownHost", true) ->
                "Server nicht gefunden – keine Internetverbindung?"
            else -> "Keine Verbindung zum Server ($kind)."
        }
    }

    suspend fun errorText(r: HttpResponse): String {
        // Kommt statt JSON z. B. eine Proxy-Seite, scheitert das Auslesen; dann bleibt
        // es bei einer allgemeinen Meldung.
        return try {
            // An unreadable body becomes "", which fails to parse and leads to the generic
            // message.
            val body = try { r.bodyAsText() } catch (e: Exception) { "" }
            val detail = json.parseToJsonElement(body).jsonObject["detail"]
            when (detail) {
                is JsonPrimitive -> detail.content
                is JsonArray -> detail.joinToString("; ") { item ->
                    val o = item as? JsonObject
                    // The field name is the last element of loc. For example, loc ["body","email"]
                    // with msg "invalid" gives "email: invalid".
                    val field = (o?.get("loc") as? JsonArray)?.lastOrNull()?.jsonPrimitive?.content
                    val msg = o?.get("msg")?.jsonPrimitive?.content ?: item.toString()
                    listOfNotNull(field, msg).joinToString(": ")
                }
                else -> "Fehler ${r.status.value}"
            }
        } catch (e: Exception) {
            // Any status of 500 and above is shown as the server being unavailable.
            if (r.status.value >= 500) "Der Server ist gerade nicht erreichbar (${r.status.value})."
            else "Fehler ${r.status.value}"
        }
    }

    // ---------------------------------------------------------------- Ereignisse

    /**
     * Hält den Ereignis-Stream des Servers offen, meldet den Verbindungsaufbau über
     * [onConnected] und jede Änderung über [onChange].
     */
    suspend fun listenEvents(onConnected: () -> Unit, onChange: () -> Unit) {
        if (accessToken == null && hasSession) refresh(null)
        val tk = accessToken ?: return
        http.prepareRequest {
            url("$baseUrl/api/events")
            method = HttpMethod.Get
            bearerAuth(tk)
            header("Accept", "text/event-stream")
            // Die Leitung bleibt lange offen; daher kein Gesamtlimit für den Request.
            timeout {
                // Long.MAX_VALUE removes the total limit. The socket timeout still ends the stream
                // after 70 s without any data.
                requestTimeoutMillis = Long.MAX_VALUE
                socketTimeoutMillis = 70_000
            }
        }.execute { response ->
            if (response.status.value == 401) {
                // After a 401 the token is only renewed. The stream is not reopened here, and
                // onConnected is not called.
                if (hasSession) refresh(tk)
                return@execute
            }
            if (!response.status.isSuccess()) return@execute
            onConnected()
            val channel = response.bodyAsChannel()
            while (true) {
                // A null line means the server closed the stream, which ends the method.
                val line = channel.readUTF8Line() ?: break
                // Only this exact line triggers onChange. Data and comment lines are ignored.
                if (line == "event: change") onChange()
            }
        }
    }

    // ---------------------------------------------------------------- Komfort

    suspend inline fun <reified T> decode(r: HttpResponse): T {
        if (!r.status.isSuccess()) throw ApiException(r.status.value, errorText(r))
        return r.body()
    }
    suspend inline fun <reified T> get(path: String, vararg query: Pair<String, Any?>): T =
        decode(send(HttpMethod.Get, path) { query.forEach { (k, v) -> v?.let { parameter(k, it) } } })
    suspend inline fun <reified B, reified T> post(path: String, body: B): T =
        decode(send(HttpMethod.Post, path) { contentType(ContentType.Application.Json); setBody(body) })
    suspend inline fun <reified B, reified T> put(path: String, body: B): T =
        decode(send(HttpMethod.Put, path) { contentType(ContentType.Application.Json); setBody(body) })
    suspend inline fun <reified B, reified T> patch(path: String, body: B): T =
        decode(send(HttpMethod.Patch, path) { contentType(ContentType.Application.Json); setBody(body) })
    suspend inline fun <reified B> postUnit(path: String, body: B) {
        val r = send(HttpMethod.Post, path) { contentType(ContentType.Application.Json); setBody(body) }
        if (!r.status.isSuccess()) throw ApiException(r.status.value, errorText(r))
    }
    suspend inline fun <reified B> putUnit(path: String, body: B) {
        val r = send(HttpMethod.Put, path) { contentType(ContentType.Application.Json); setBody(body) }
        if (!r.status.isSuccess()) throw ApiException(r.status.value, errorText(r))
    }
    suspend fun delete(path: String) {
        val r = send(HttpMethod.Delete, path)
        // A 404 counts as success, since the item is already gone.
        if (!r.status.isSuccess() && r.status.value != 404) throw ApiException(r.status.value, errorText(r))
    }

    /** Rohpost ohne Anmeldung. */
    suspend inline fun <reified B, reified T> postAnon(path: String, body: B): T {
        val r = try {
            http.request {
                url(baseUrl + path)
                method = HttpMethod.Post
                contentType(ContentType.Application.Json)
                setBody(body)
            }
        } catch (e: Exception) {
            if (e is kotlinx.coroutines.CancellationException) throw e
            throw ApiException(0, "Keine Verbindung zum Server. Adresse prüfen.")
        }
        return decode(r)
    }
    suspend inline fun <reified B> postAnonUnit(path: String, body: B) {
        val r = try {
            http.request {
                url(baseUrl + path)
                method = HttpMethod.Post
                contentType(ContentType.Application.Json)
                setBody(body)
            }
        } catch (e: Exception) {
            if (e is kotlinx.coroutines.CancellationException) throw e
            throw ApiException(0, "Keine Verbindung zum Server.")
        }
        if (!r.status.isSuccess()) throw ApiException(r.status.value, errorText(r))
    }

    suspend fun info(): AppInfo {
        val r = try {
            http.request { url("$baseUrl/api/info"); method = HttpMethod.Get }
        } catch (e: Exception) {
            if (e is kotlinx.coroutines.CancellationException) throw e
            throw ApiException(0, "Keine Verbindung zum Server. Adresse prüfen.")
        }
        return decode(r)
    }

    suspend fun logout() {
        store.get("refresh_token")?.let {
            try { http.request {
                url("$baseUrl/api/auth/logout"); method = HttpMethod.Post
                contentType(ContentType.Application.Json); setBody(RefreshRequest(it))
            } } catch (e: Exception) {
                // Die lokale Abmeldung gilt auch, wenn der Server nicht erreichbar ist.
            }
        }
        // The local session is cleared even if the server call failed, with no reason set.
        clearSession()
    }
}
