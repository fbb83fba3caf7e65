/*
 * Runs the browsing screens as Compose UI tests against a fresh StubServer for each test, signed
 * in with signedIn(stub). Host renders whichever entry is on top of app.nav, with the app, that
 * entry's cache and live reload supplied as composition locals. Tests therefore switch screens
 * with nav.push or nav.tab, then poll the tree for text to appear or vanish. Many assertions also
 * read back, through app.api, what the server holds afterwards. The last test skips the UI and
 * calls the sort comparators and alphaLetterOf directly.
 */
package de.beltevia.media.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.runComposeUiTest
import de.beltevia.media.AppState
import de.beltevia.media.Screen
import de.beltevia.media.StubServer
import de.beltevia.media.api.CatalogItem
import de.beltevia.media.api.ContinueItem
import de.beltevia.media.api.ProgressIn
import de.beltevia.media.api.UserList
import de.beltevia.media.signedIn
import kotlin.test.Test
import java.net.ServerSocket
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlinx.coroutines.runBlocking

/** Für dich, Bibliotheken, Suche, Favoriten, Empfehlungen, Personen und Listen gegen den Stub. */
@OptIn(ExperimentalTestApi::class)
class BrowseTest {
    /** Zeigt den aktuellen Screen der Navigation wie die Schale, live wie dort. */
    @Composable
    private fun Host(app: AppState) {
        // Tests push screens after setContent and then wait for the new screen's text, so they
        // rely on this read recomposing Host whenever the top entry changes.
        val entry = app.nav.currentEntry
        // The cache is taken from the current entry, so it changes together with the top entry
        // rather than being shared across screens.
        CompositionLocalProvider(LocalApp provides app, localScreenCache provides entry.cache, localLiveReload provides true) {
            // Screens not listed fall back to a plain Text naming the screen, so navigating
            // elsewhere still composes.
            when (val s = entry.screen) {
                Screen.Home -> HomeScreen()
                Screen.Libraries -> LibrariesScreen()
                Screen.Search -> SearchScreen()
                Screen.Favorites -> FavoritesScreen()
                Screen.Recommendations -> RecommendationsScreen()
                is Screen.Library -> LibraryScreen(s.id, s.name)
                is Screen.UserList -> UserListScreen(s.id)
                is Screen.People -> PeopleScreen(s.type, s.name)
                else -> Text("Screen $s")
            }
        }
    }

    /**
     * Polls until at least one node shows exactly this text, because substring matching is off by
     * default; waitUntil throws after 20 seconds, which fails the test.
     */
    private fun ComposeUiTest.waitForText(text: String) =
        waitUntil(timeoutMillis = 20_000) { onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Counterpart of waitForText: it returns once no node shows the text, and is used after
     * removals that reload a screen.
     */
    private fun ComposeUiTest.waitGone(text: String) =
        waitUntil(timeoutMillis = 20_000) { onAllNodesWithText(text).fetchSemanticsNodes().isEmpty() }

    /** Die Titel in Lesereihenfolge des Rasters (Zeile, dann Spalte). */
    private fun ComposeUiTest.readingOrder(vararg titles: String): List<String> =
        titles.sortedWith(compareBy({ onNodeWithText(it).fetchSemanticsNode().boundsInRoot.top },
            { onNodeWithText(it).fetchSemanticsNode().boundsInRoot.left }))

    /**
     * Expects the library grid in title order by default and newest first after switching the
     * sort, with a title from outside the library never shown.
     */
    @Test
    fun libraryGridSortsByTitleAndByDateAdded() = runComposeUiTest {
        // use closes the stub server when the block ends, even if an assertion throws; every test
        // below follows this pattern.
        StubServer.start().use { stub ->
            val app = signedIn(stub)
            // Pushing before setContent means the very first composition already shows the library
            // screen.
            app.nav.push(Screen.Library("lib-filme", "Filme"))
            setContent { Host(app) }
            // The grid fills asynchronously, so bounds are read only after a title has appeared.
            waitForText("Sternenfahrt")
            val titles = arrayOf("Sternenfahrt", "Küstenwache", "Der Leuchtturm", "Bergsommer")
            // readingOrder sorts the titles by on-screen top, then left, so the grid must lay them
            // out alphabetically.
            assertEquals(listOf("Bergsommer", "Der Leuchtturm", "Küstenwache", "Sternenfahrt"), readingOrder(*titles))
            // The same items are reordered in place; waitForIdle lets the recomposition settle
            // before bounds are read again.
            onNodeWithText("Neu hinzugefügt").performClick()
            waitForIdle()
            // Only Bergsommer keeps its place; the other three titles swap positions compared with
            // the title order.
            assertEquals(listOf("Bergsommer", "Sternenfahrt", "Der Leuchtturm", "Küstenwache"), readingOrder(*titles))
            // Absence is checked after both sortings, so this title may not appear in this library
            // under either order.
            onNodeWithText("Die kleine Eule").assertDoesNotExist()
        }
    }

    /**
     * Searching by a studio name is expected to find that studio's titles and a Serien group, but
     * not unrelated titles.
     */
    @Test
    fun searchFindsTitlesByStudio() = runComposeUiTest {
        StubServer.start().use { stub ->
            val app = signedIn(stub)
            // tab() makes Search the current entry rather than stacking it on top.
            app.nav.tab(Screen.Search)
            setContent { Host(app) }
            // onNode fails unless exactly one node matches, so the search screen must have a
            // single editable field.
            onNode(hasSetTextAction()).performTextInput("nordfilm")
            // Results arrive after a server round trip, so the test waits for one result before
            // checking the rest without waiting.
            waitForText("Nordlicht")
            onNodeWithText("Küstenwache").assertExists()
            onNodeWithText("Serien").assertExists()
            onNodeWithText("Bergsommer").assertDoesNotExist()
        }
    }

    /**
     * Favors one film through its long-press menu and one studio through its People screen, then
     * removes the studio from Favoriten.
     */
    @Test
    fun titleAndStudioMarkedAsFavoritesShowInFavoriten() = runComposeUiTest {
        StubServer.start().use { stub ->
            val app = signedIn(stub)
            app.nav.push(Screen.Library("lib-filme", "Filme"))
            setContent { Host(app) }
            waitForText("Sternenfahrt")
            // A long click opens the item's menu, whose favorite entry is matched by its full
            // label, including the glyph and two spaces.
            onNodeWithText("Sternenfahrt").performTouchInput { longClick() }
            onNodeWithText("♡  Zu Favoriten hinzufügen").performClick()
            // runOnIdle pushes on the UI thread once pending work has settled, so the next
            // composition shows the studio page.
            runOnIdle { app.nav.push(Screen.People("studio", "Nordfilm")) }
            waitForText("Küstenwache")
            onNodeWithText("Nordlicht").assertExists()
            onNodeWithText("Bergsommer").assertDoesNotExist()
            onNodeWithText("♡  Als Favorit merken").performClick()
            // Waiting for the filled-heart label makes sure the save finished before the test
            // leaves the screen.
            waitForText("♥  Gemerkt")
            runOnIdle { app.nav.push(Screen.Favorites) }
            waitForText("Sternenfahrt")
            onNodeWithText("Nordfilm").assertExists()
            // onNodeWithText requires exactly one "Entfernen" node here, and the wait below
            // expects the studio to be the entry removed.
            onNodeWithText("Entfernen").performClick()
            // Nach dem Neuladen bleibt der Film, das Studio ist weg.
            waitUntil(timeoutMillis = 20_000) {
                // Both conditions are polled together, so the wait ends only once the reloaded
                // list keeps the film and has dropped the studio.
                onAllNodesWithText("Sternenfahrt").fetchSemanticsNodes().isNotEmpty() &&
                    onAllNodesWithText("Nordfilm").fetchSemanticsNodes().isEmpty()
            }
        }
    }

    /**
     * Calls FavoriteSaveAction without any UI, after pointing the app at a port where nothing
     * listens.
     */
    @Test
    fun studioFavoriteThatDoesNotReachTheServerStaysOpen() {
        StubServer.start().use { stub ->
            val app = signedIn(stub)
            val saved = mutableStateOf(false)
            // ServerSocket(0) binds a free port, and use closes it at once, so the URL names a
            // local port with no listener.
            app.store.set("server", "http://127.0.0.1:${ServerSocket(0).use { it.localPort }}")
            // runBlocking waits for the failed save to finish; saved must still be false
            // afterwards.
            runBlocking { FavoriteSaveAction(app, "studio", "Nordfilm", saved).run() }
            assertFalse(saved.value)
        }
    }

    @Test
    fun userListIsCreatedFilledAndEmptiedAgain() = runComposeUiTest {
        StubServer.start().use { stub ->
            val app = signedIn(stub)
            app.nav.tab(Screen.Libraries)
            setContent { Host(app) }
            // The list section must be loaded before the name field is used.
            waitForText("Meine Listen")
            onNode(hasSetTextAction()).performTextInput("Filmabend")
            onNodeWithText("Anlegen").performClick()
            waitForText("Filmabend")
            // single() asserts that the server holds exactly one list, which is the one just
            // created.
            val list = runBlocking { app.api.get<List<UserList>>("/api/lists") }.single()
            // Adds the item through the helper instead of a menu; the empty callback and the fresh
            // null state only satisfy its parameters.
            runBlocking { addItemToList(app, list, MenuTarget("movie", "m1", "Der Leuchtturm"), {}, mutableStateOf(null)) }
            onNodeWithText("Filmabend").performClick()
            waitForText("Der Leuchtturm")
            onNodeWithText("Der Leuchtturm").performTouchInput { longClick() }
            onNodeWithText("Entfernen").performClick()
            waitGone("Der Leuchtturm")
            // The server's itemCount confirms the removal was stored, not just hidden on screen.
            assertEquals(0, runBlocking { app.api.get<List<UserList>>("/api/lists") }.single().itemCount)
        }
    }

    @Test
    fun continueWatchingEntryIsRemovedFromFuerDich() = runComposeUiTest {
        StubServer.start().use { stub ->
            val app = signedIn(stub)
            // Progress is written before setContent, so Home's first load already includes the
            // title in Weiterschauen.
            runBlocking { app.api.putUnit("/api/progress", ProgressIn("m3", 600.0, false)) }
            // Without push or tab, Host shows the starting entry, which this test expects to be
            // Home.
            setContent { Host(app) }
            waitForText("Weiterschauen")
            // Die Karte unter „Weiterschauen“ steht über der Reihe der Bibliothek.
            onAllNodesWithText("Küstenwache")[0].performTouchInput { longClick() }
            onNodeWithText("Weiterschauen entfernen").performClick()
            // Waiting for the heading to vanish expects the whole row to go once its only entry is
            // removed.
            waitGone("Weiterschauen")
            assertEquals(emptyList(), runBlocking { app.api.get<List<ContinueItem>>("/api/continue-watching") })
        }
    }

    @Test
    fun rejectedRecommendationLeavesTheRows() = runComposeUiTest {
        StubServer.start().use { stub ->
            val app = signedIn(stub)
            app.nav.push(Screen.Recommendations)
            setContent { Host(app) }
            waitForText("Küstenwache")
            // Index 0 takes the first matching node in tree order when the title appears in
            // several rows.
            onAllNodesWithText("Küstenwache")[0].performTouchInput { longClick() }
            onNodeWithText("✖  Totaler Fehlschlag").performClick()
            // waitGone needs every Küstenwache node to disappear, so the rejected title must leave
            // all rows.
            waitGone("Küstenwache")
            onAllNodesWithText("Bergsommer")[0].assertExists()
        }
    }

    @Test
    fun titleOrderAndAlphabetLetterFoldUmlauts() {
        // Items get their title as id; the empty default addedAt is enough for title-only sorting.
        fun item(title: String, added: String = "") = CatalogItem(id = title, title = title, addedAt = added)
        val sorted = listOf(item("Zorro"), item("Über den Wolken"), item("Tal"), item("Vase"), item("ärger"))
            .sortedWith(SortKeyAscending()).map { it.title }
        // Ä sorts as A and Ü as U, ignoring case, so ärger comes first and Über den Wolken falls
        // between Tal and Vase.
        assertEquals(listOf("ärger", "Tal", "Über den Wolken", "Vase", "Zorro"), sorted)
        // Leading blanks are skipped and umlauts are folded to an upper-case letter; a digit or an
        // empty string gives "#".
        assertEquals(listOf("U", "A", "#", "#"), listOf("Über", "  ärger", "42 Grad", "").map { alphaLetterOf(it) })
        // Neu zuerst; am selben Tag entscheidet der Titel.
        val byDate = listOf(item("B", "2025-01-01T10:00:00Z"), item("A", "2025-01-01T23:00:00Z"), item("C", "2025-02-01"))
            .sortedWith(ThenBySortKey<CatalogItem>(AddedAtDescending())).map { it.title }
        // C carries the latest date, given without a time part, so it leads; A and B share a day,
        // and A precedes B.
        assertEquals(listOf("C", "A", "B"), byDate)
    }
}
