/*
 * Renders single detail screens directly through show, which supplies the app and a new empty
 * screen cache, against a fresh StubServer per test. Tests then check both the rendered text and
 * what the server holds afterwards. Rows below a screen's header are brought into view with
 * scrollTo before they are asserted. The person-lookup tests watch app.nav.entries instead of the
 * tree, because the outcome they check is navigation.
 */
package de.beltevia.media.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.runComposeUiTest
import de.beltevia.media.AppState
import de.beltevia.media.Screen
import de.beltevia.media.StubServer
import de.beltevia.media.api.Progress
import de.beltevia.media.api.ProgressIn
import de.beltevia.media.api.UserList
import de.beltevia.media.signedIn
import java.net.ServerSocket
import java.util.concurrent.CompletableFuture
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.coroutines.runBlocking

/** Detail screens through the screen and the real Api against the stand-in. */
@OptIn(ExperimentalTestApi::class)
class DetailTest {
    /**
     * A new map per call keeps cached screen data from carrying over between tests.
     */
    private fun ComposeUiTest.show(app: AppState, screen: @Composable () -> Unit) = setContent {
        CompositionLocalProvider(LocalApp provides app, localScreenCache provides mutableMapOf()) { screen() }
    }

    private fun ComposeUiTest.waitFor(text: String) =
        waitUntil(timeoutMillis = 20_000) { onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    /** Scrolls the detail list to [text] (rows below the header are composed only when in view). */
    private fun ComposeUiTest.scrollTo(text: String) {
        // Scrolls the first scrollable container until a node with this exact text is composed; it
        // fails if none ever appears.
        onAllNodes(hasScrollAction()).onFirst().performScrollToNode(hasText(text))
    }

    @Test
    fun movieShowsTitleAndResumePositionAndMarkingWatchedReachesServer() = runComposeUiTest {
        StubServer.start().use { stub ->
            val app = signedIn(stub)
            // 125 seconds of unfinished progress are stored before the screen loads; 125 s is
            // displayed as 2:05.
            runBlocking { app.api.put<ProgressIn, Progress>("/api/progress", ProgressIn("m1", 125.0, false)) }
            show(app) { VideoDetailScreen("m1") }
            waitFor("Der Leuchtturm")
            // More than a minute watched: the play button offers resuming at the position.
            onNodeWithText("Weiter ab 2:05").assertExists()
            onNodeWithText("Als gesehen markieren").performClick()
            // Polls the server itself, so the test passes only once the completed flag has been
            // stored.
            waitUntil(timeoutMillis = 20_000) {
                runBlocking { app.api.get<Progress>("/api/progress/m1").completed }
            }
            waitFor("Gesehen")
            // A watched title offers no resume any more.
            waitFor("Abspielen")
            // With substring matching, any leftover resume label fails the check, whatever
            // position it shows.
            onNodeWithText("Weiter ab", substring = true).assertDoesNotExist()

            // Adding to a new list reloads the page behind the message, which stays.
            onNodeWithText(" Liste").performClick()
            onNodeWithText("Neue Liste").performTextInput("Abend")
            onNodeWithText("Anlegen und hinzufügen").performClick()
            waitFor("Zu „Abend“ hinzugefügt.")
            // single() requires the new list to be the only one, and an itemCount of 1 shows that
            // the title landed in it.
            assertEquals(1, runBlocking { app.api.get<List<UserList>>("/api/lists") }.single().itemCount)
        }
    }

    @Test
    fun seriesShowsItsSeasons() = runComposeUiTest {
        StubServer.start().use { stub ->
            val app = signedIn(stub)
            show(app) { SeriesScreen("s1") }
            waitFor("Nordlicht")
            // The summary line must match exactly, so its separators and both counts are all part
            // of the check.
            onNodeWithText("2020 · 2 Staffeln · 5 Folgen").assertExists()
            // Scrolling to the second season composes the rows down to it before the first season
            // is checked.
            scrollTo("Staffel 2")
            onNodeWithText("Staffel 1").assertExists()
        }
    }

    @Test
    fun seasonShowsItsEpisodes() = runComposeUiTest {
        StubServer.start().use { stub ->
            val app = signedIn(stub)
            show(app) { SeasonScreen("s1", 1) }
            waitFor("Staffel 1")
            // Scrolls to the third episode so that the list has composed its rows before the first
            // one is asserted.
            scrollTo("3. Polarnacht")
            onNodeWithText("1. Der Fund").assertExists()
        }
    }

    @Test
    fun personShowsTheirTitles() = runComposeUiTest {
        StubServer.start().use { stub ->
            val app = signedIn(stub)
            show(app) { PersonScreen(1001) }
            waitFor("Lena Berger")
            // The heading must match exactly, including the film count in parentheses.
            onNodeWithText("Filme in Beltevia Media (2)").assertExists()
            onNodeWithText("Der Leuchtturm").assertExists()
        }
    }

    @Test
    fun personLookupOpensThePersonOrFallsBackToTheNameSearch() = runComposeUiTest {
        StubServer.start().use { stub ->
            val app = signedIn(stub)
            var name by mutableStateOf("Lena Berger")
            // name is snapshot state, so assigning it below recomposes the lookup with the new
            // name.
            show(app) { PersonLookupScreen(name, null, "s1") }
            // replace() leert den Stapel kurz; der Test liest ihn von einem anderen Thread aus.
            waitUntil(timeoutMillis = 20_000) { app.nav.entries.lastOrNull()?.screen == Screen.Person(1001) }
            // A name the server cannot resolve stays a search by that name.
            name = "Niemand Bekannt"
            // A name that cannot be resolved ends as a People screen of type "person" for that
            // name.
            waitUntil(timeoutMillis = 20_000) { app.nav.entries.lastOrNull()?.screen == Screen.People("person", "Niemand Bekannt") }
        }
    }

    @Test
    fun leavingThePersonLookupBeforeItAnswersNavigatesNowhere() = runComposeUiTest {
        StubServer.start().use { stub ->
            // Unter dieser Adresse nimmt ein Server die Anfrage an, antwortet aber nie.
            ServerSocket(0).use { silent ->
                val app = signedIn(stub)
                // Records the screens on the stack so the final check can prove nothing was pushed
                // or replaced.
                val before = app.nav.entries.map { it.screen }
                app.store.set("server", "http://127.0.0.1:${silent.localPort}")
                // accept() blocks on a pool thread until the lookup connects; the connection is
                // never answered, so the request stays pending.
                val accepted = CompletableFuture.supplyAsync { silent.accept() }
                var shown by mutableStateOf(true)
                // Setting shown to false removes the lookup from composition while its request is
                // still open.
                show(app) { if (shown) PersonLookupScreen("Lena Berger", null, "s1") }
                waitUntil(timeoutMillis = 20_000) { accepted.isDone }
                runOnIdle { shown = false }
                // The pause gives a late answer or the cancellation time to act before the stack
                // is compared.
                Thread.sleep(1000)
                waitForIdle()
                assertEquals(before, app.nav.entries.map { it.screen })
                // The accepted connection is closed only after the comparison, so the lookup never
                // received an answer before it.
                accepted.get().close()
            }
        }
    }
}
