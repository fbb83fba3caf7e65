/*
 * Compose UI tests that render shared screen parts against a StubServer, with an AppState supplied
 * through LocalApp. Each test starts a stub, builds the app state, sets content and waits up to 20
 * seconds for text to appear. The first test switches the stored "server" address from an
 * unreachable port to the stub and then retries. The second changes progress on the server and
 * bumps liveTick. The third removes the row while its request hangs, then shows it again.
 */
package de.beltevia.media.ui

import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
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
import java.util.concurrent.CompletableFuture
import kotlin.test.Test
import kotlinx.coroutines.runBlocking

/** Laden → Fehler → Erneut versuchen, Live-Neuladen mit Meta- und Folgen-Text, abgebrochenes Laden. */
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
            // The address is changed before the click so that the retried request reaches the
            // stub.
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
                // Live reload is switched on for this row, which the liveTick step below relies
                // on.
                CompositionLocalProvider(LocalApp provides app, localLiveReload provides true) { SimilarRow("movie", "m1") }
            }
            waitUntil(timeoutMillis = 20_000) { onAllNodesWithText("Nordlicht").fetchSemanticsNodes().isNotEmpty() }
            onNodeWithText("2020 · 2 Staffeln").assertExists()
            // No count is shown before any episode is watched, so the later "1/5" check cannot
            // pass trivially.
            onNodeWithText("1/5").assertDoesNotExist()
            // Eine Folge als gesehen markieren; der Live-Screen holt den neuen Stand mit dem nächsten liveTick.
            runBlocking {
                // The PUT goes through the app's own client and completes inside runBlocking
                // before the tick, so the reload sees the watched episode.
                app.api.send(HttpMethod.Put, "/api/progress/e101/watched") {
                    contentType(ContentType.Application.Json)
                    setBody("""{"watched":true}""")
                }
            }
            // One watched episode out of five should appear as "1/5" after this tick.
            runOnIdle { app.liveTick++ }
            waitUntil(timeoutMillis = 20_000) { onAllNodesWithText("1/5").fetchSemanticsNodes().isNotEmpty() }
            onNodeWithText("Nordlicht").assertExists()
        }
    }

    @Test
    fun cancelledLoadIsNotKeptAsResult() = runComposeUiTest {
        StubServer.start().use { stub ->
            // Unter dieser Adresse nimmt ein Server die Anfrage an, antwortet aber nie.
            ServerSocket(0).use { silent ->
                val app = signedIn(stub)
                app.store.set("server", "http://127.0.0.1:${silent.localPort}")
                // accept blocks, so it runs on another thread. Its completion shows the row's
                // request reached the silent server.
                val accepted = CompletableFuture.supplyAsync { silent.accept() }
                var shown by mutableStateOf(true)
                setContent {
                    // A fresh, empty cache means anything shown on return comes from this test's
                    // loads alone.
                    CompositionLocalProvider(LocalApp provides app, localScreenCache provides mutableMapOf()) {
                        if (shown) SimilarRow("movie", "m1")
                    }
                }
                // Verlassen bricht die laufende Anfrage ab; beim Zurückkehren lädt die Zeile neu.
                waitUntil(timeoutMillis = 20_000) { accepted.isDone }
                runOnIdle { shown = false }
                // The hung connection is closed only after the row has left the composition.
                accepted.get().close()
                app.store.set("server", stub.url)
                // Because the address now points at the stub, "Nordlicht" appearing shows the row
                // loaded again.
                runOnIdle { shown = true }
                waitUntil(timeoutMillis = 20_000) { onAllNodesWithText("Nordlicht").fetchSemanticsNodes().isNotEmpty() }
            }
        }
    }
}
