package de.beltevia.media.ui

import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.runComposeUiTest
import de.beltevia.media.AppState
import de.beltevia.media.MemoryStore
import de.beltevia.media.StubServer
import de.beltevia.media.signedIn
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import java.net.ServerSocket
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json

/** Laden → Fehler → Erneut versuchen, Live-Neuladen mit Meta- und Folgen-Text, Zeitangaben. */
@OptIn(ExperimentalTestApi::class)
class SharedPartsTest {
    @Test
    fun changelogShowsErrorThenLoadsOnRetry() = runComposeUiTest {
        StubServer.start().use { stub ->
            // Unter der gespeicherten Adresse antwortet (noch) kein Server.
            val dead = ServerSocket(0).use { it.localPort }
            val app = AppState(MemoryStore("server" to "http://127.0.0.1:$dead"))
            setContent { CompositionLocalProvider(LocalApp provides app) { ChangelogScreen() } }
            waitUntil(timeoutMillis = 20_000) { onAllNodesWithText("Versionsgeschichte nicht erreichbar").fetchSemanticsNodes().isNotEmpty() }
            app.store.set("server", stub.url)
            onNodeWithText("Erneut versuchen").performClick()
            waitUntil(timeoutMillis = 20_000) { onAllNodesWithText("•  Konten wechseln mit PIN").fetchSemanticsNodes().isNotEmpty() }
            onNodeWithText("Versionsgeschichte nicht erreichbar").assertDoesNotExist()
        }
    }

    @Test
    fun liveRowShowsSeriesMetaAndReloadsWithCountsOnLiveTick() = runComposeUiTest {
        StubServer.start().use { stub ->
            val app = signedIn(stub)
            setContent {
                CompositionLocalProvider(LocalApp provides app, localLiveReload provides true) { SimilarRow("movie", "m1") }
            }
            waitUntil(timeoutMillis = 20_000) { onAllNodesWithText("Nordlicht").fetchSemanticsNodes().isNotEmpty() }
            onNodeWithText("2020 · 2 Staffeln").assertExists()
            onNodeWithText("1/5").assertDoesNotExist()
            // Eine Folge als gesehen markieren; der Live-Screen holt den neuen Stand mit dem nächsten liveTick.
            runBlocking {
                app.api.send(HttpMethod.Put, "/api/progress/e101/watched") {
                    contentType(ContentType.Application.Json)
                    setBody("""{"watched":true}""")
                }
            }
            runOnIdle { app.liveTick++ }
            waitUntil(timeoutMillis = 20_000) { onAllNodesWithText("1/5").fetchSemanticsNodes().isNotEmpty() }
            onNodeWithText("Nordlicht").assertExists()
        }
    }

    @Test
    fun durationsAndClockTimes() {
        assertEquals("45 Min.", formatDuration(2700.0))
        assertEquals("1 Std. 42 Min.", formatDuration(6120.0))
        assertEquals("2 Std.", formatDuration(7200.0))
        assertNull(formatDuration(null))
        assertNull(formatDuration(0.0))
        assertEquals("0:59", formatClock(59.9))
        assertEquals("1:00:05", formatClock(3605.0))
    }
}
