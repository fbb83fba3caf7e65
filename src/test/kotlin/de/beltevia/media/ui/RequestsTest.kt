/*
 * Covers media requests, improvement requests and suggestions by rendering one screen per test
 * against a fresh StubServer, mostly as a non-admin account and as the admin for managing
 * requests. waitForText flushes snapshot changes before each look at the tree. Assertions then
 * read /api/wishes or /api/suggestions to confirm what the server stored. The last three tests
 * call saveSuggestion, seasonText and statusLabel directly, without any UI.
 */
package de.beltevia.media.ui

import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.runComposeUiTest
import de.beltevia.media.Screen
import de.beltevia.media.StubServer
import de.beltevia.media.api.Wish
import de.beltevia.media.api.WishCreate
import de.beltevia.media.api.seasonText
import de.beltevia.media.api.statusLabel
import de.beltevia.media.signedIn
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.coroutines.runBlocking

/** Anfragen und Vorschläge durch die Screens und die echte Api gegen den Stand-in. */
@OptIn(ExperimentalTestApi::class)
class RequestsTest {
    // Die Screens schreiben ihren State nach einem Api-Aufruf hier von einem Worker-Thread aus;
    // die Änderungen werden vor jedem Blick auf den Baum gemeldet, damit nichts liegen bleibt.
    private fun ComposeUiTest.waitForText(text: String, substring: Boolean = false) =
        waitUntil(timeoutMillis = 20_000) {
            Snapshot.sendApplyNotifications()
            // substring lets callers match messages whose full wording includes variable parts.
            onAllNodesWithText(text, substring = substring).fetchSemanticsNodes().isNotEmpty()
        }

    @Test
    fun browseGridOpensTitle() = runComposeUiTest {
        StubServer.start().use { stub ->
            val app = signedIn(stub, "kind@beltevia.test", "Kind!2345")
            // A new empty map per test keeps cached grid data from leaking between tests.
            setContent { CompositionLocalProvider(LocalApp provides app, localScreenCache provides mutableMapOf()) { RequestGridScreen("Filme", type = "movie") } }
            waitForText("Wolkenreise")
            onNodeWithText("Schattenzug").assertExists()
            // Das Archiv ist im Seed schon (von jemand anderem) angefragt.
            onNodeWithText("2024 · angefragt (offen)").assertExists()
            onNodeWithText("Wolkenreise").performClick()
            // A click navigates at once, so the current screen is checked without waiting.
            assertEquals(Screen.RequestDetail("movie", 2201), app.nav.current)
        }
    }

    @Test
    fun requestFromDetailShowsInMyRequests() = runComposeUiTest {
        StubServer.start().use { stub ->
            val app = signedIn(stub, "kind@beltevia.test", "Kind!2345")
            // mine swaps the same composition from the detail screen to My Requests once the
            // request is sent.
            var mine by mutableStateOf(false)
            setContent {
                CompositionLocalProvider(LocalApp provides app, localScreenCache provides mutableMapOf()) {
                    if (mine) MyRequestsScreen() else RequestDetailScreen("movie", 2201)
                }
            }
            waitForText("Wolkenreise (2023)")
            onNodeWithText("Anfragen").performClick()
            waitForText("„Wolkenreise“ anfragen")
            onNodeWithText("Anmerkung (optional)").performTextInput("Bitte in HD")
            onNodeWithText("Abschicken").performClick()
            waitForText("Anfrage gestellt", substring = true)
            // Assigned from the test thread; the flush inside waitForText makes the change reach
            // the tree.
            mine = true
            waitForText("Wolkenreise (2023)")
            onNodeWithText("offen").assertExists()
            onNodeWithText("von Kim Kind", substring = true).assertExists()
            val w = runBlocking { app.api.get<List<Wish>>("/api/wishes") }.single()
            // The pair compares the stored id and the note in one assertion.
            assertEquals(2201 to "Bitte in HD", w.tmdbId to w.note)
        }
    }

    @Test
    fun requestPastQuotaShowsServerText() = runComposeUiTest {
        StubServer.start().use { stub ->
            // kind@ darf einen Film je 7 Tage anfragen.
            val app = signedIn(stub, "kind@beltevia.test", "Kind!2345")
            // Uses up the single allowed request through the API, so the UI request for a second
            // film must be refused.
            runBlocking { app.api.post<WishCreate, Wish>("/api/wishes", WishCreate("movie", 2201)) }
            setContent { CompositionLocalProvider(LocalApp provides app, localScreenCache provides mutableMapOf()) { RequestDetailScreen("movie", 2203) } }
            waitForText("Schattenzug (2021)")
            onNodeWithText("Anfragen").performClick()
            waitForText("Abschicken")
            onNodeWithText("Abschicken").performClick()
            // The refusal text is shown exactly, and the count below confirms that nothing more
            // was stored.
            waitForText("Limit erreicht: 1 Anfragen in 7 Tagen.")
            assertEquals(1, runBlocking { app.api.get<List<Wish>>("/api/wishes") }.size)
        }
    }

    @Test
    fun adminDeclinesRequestWithReason() = runComposeUiTest {
        StubServer.start().use { stub ->
            val app = signedIn(stub, "admin@beltevia.test", "Admin!2345")
            setContent { CompositionLocalProvider(LocalApp provides app, localScreenCache provides mutableMapOf()) { ManageRequestsScreen() } }
            waitForText("Das Archiv (2024)")
            onNodeWithText("Entscheiden").performClick()
            waitForText("„Das Archiv“ entscheiden")
            onNodeWithText("Begründung", substring = true).performTextInput("Gibt es nicht auf Deutsch")
            onNodeWithText("Ablehnen").performClick()
            // Der Filter steht auf „offen“: die entschiedene Anfrage verschwindet.
            waitForText("Keine Anfragen.")
            // single with a predicate fails if w1 is missing or appears twice.
            val w = runBlocking { app.api.get<List<Wish>>("/api/wishes/all") }.single { it.id == "w1" }
            assertEquals("declined", w.status)
            assertEquals("abgelehnt", w.statusLabel())
        }
    }

    @Test
    fun improvementRequestShowsInMyRequests() = runComposeUiTest {
        StubServer.start().use { stub ->
            val app = signedIn(stub, "kind@beltevia.test", "Kind!2345")
            var mine by mutableStateOf(false)
            setContent {
                CompositionLocalProvider(LocalApp provides app, localScreenCache provides mutableMapOf()) {
                    // The empty trailing lambda is the dialog's close callback.
                    if (mine) MyRequestsScreen() else ImproveDialog("m1", null, "Der Leuchtturm") {}
                }
            }
            waitForText("Deutsche Untertitel")
            onNodeWithText("Deutsche Untertitel").performClick()
            onNodeWithText("Abschicken").performClick()
            waitForText("Danke!", substring = true)
            mine = true
            // The entry's text must contain the improvement kind that was chosen.
            waitForText("Verbesserung: Deutsche Untertitel", substring = true)
        }
    }

    @Test
    fun voteOnSuggestion() = runComposeUiTest {
        StubServer.start().use { stub ->
            val app = signedIn(stub, "kind@beltevia.test", "Kind!2345")
            setContent { CompositionLocalProvider(LocalApp provides app, localScreenCache provides mutableMapOf()) { SuggestionsScreen() } }
            waitForText("Dunkles Thema für die Anmeldung")
            // Erst wenn auch die Kopfzeile (Anzeigename) steht, verschiebt sich die Liste nicht mehr unter dem Klick.
            waitForText("Anzeigename (leer = E-Mail)")
            // The label includes the vote count, so exact matching checks the count both before
            // and after the click.
            onNodeWithText("☆ Dafür stimmen (1)").performClick()
            waitForText("★ Gestimmt (2)")
            val g = runBlocking { app.api.get<List<Suggestion>>("/api/suggestions") }.single { it.id == "g1" }
            assertEquals(2 to true, g.votes to g.voted)
        }
    }

    @Test
    fun suggestionWhoseImageIsRejectedIsCreatedOnceWhenSavedAgain() {
        StubServer.start().use { stub ->
            val app = signedIn(stub, "kind@beltevia.test", "Kind!2345")
            // Die Zustände des Vorschlag-Dialogs; das Bild ist größer, als der Server annimmt.
            val stored = mutableStateOf<Suggestion?>(null)
            val error = mutableStateOf<String?>(null)
            // Six million zero bytes exceed what the server accepts, so the image upload fails
            // after the suggestion itself is saved.
            val image = mutableStateOf<Triple<ByteArray, String, String>?>(Triple(ByteArray(6_000_000), "gross.png", "image/png"))
            runBlocking {
                // Calls save twice with the same states, as a user pressing save again would; the
                // second call must not create a duplicate.
                repeat(2) {
                    saveSuggestion(stored, app, {}, mutableStateOf(false), error, mutableStateOf("app"),
                        mutableStateOf("Größere Schrift"), mutableStateOf("Im Player bitte."), image, mutableStateOf(false))
                }
            }
            // error must keep the message that the suggestion was saved without its image.
            assertEquals(true, error.value?.startsWith("Der Vorschlag ist gespeichert, aber das Bild nicht"))
            val mine = runBlocking { app.api.get<List<Suggestion>>("/api/suggestions") }.filter { it.title == "Größere Schrift" }
            // Exactly one suggestion with this title may exist after both calls.
            assertEquals(1, mine.size)
        }
    }

    @Test
    fun seasonTextNamesSpecialsAndWholeSeries() {
        // null means the whole series, an empty list means future seasons, and season 0 is written
        // as Specials.
        assertEquals("ganze Serie", seasonText(null))
        assertEquals("künftige Staffeln", seasonText(emptyList()))
        assertEquals("Staffel 2", seasonText(listOf(2)))
        assertEquals("Staffeln Specials, 2", seasonText(listOf(0, 2)))
    }

    @Test
    fun availableImprovementCountsAsDone() {
        val w = Wish("w", "movie", 1, "T", status = "available")
        assertEquals("verfügbar", w.statusLabel())
        // Once improvements are present, an available wish reads as done instead of available.
        assertEquals("erledigt", w.copy(improvements = listOf("fehler")).statusLabel())
        assertEquals("unbekannt", w.copy(status = "unbekannt").statusLabel())
    }
}
