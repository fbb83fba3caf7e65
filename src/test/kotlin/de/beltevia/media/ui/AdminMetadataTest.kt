/*
 * Tests the admin metadata, intro and genre screens as Compose UI tests, each one against a fresh
 * StubServer and signed in through signedIn. show renders a single screen with LocalApp and
 * localScreenCache provided. Each test then drives that screen through semantics finders and waits
 * with waitText for the screen's status text. Every change is finally read back through app.api
 * inside runBlocking, so a test fails if the UI reports success that the server did not store.
 */
package de.beltevia.media.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.runComposeUiTest
import de.beltevia.media.AppState
import de.beltevia.media.Screen
import de.beltevia.media.StubServer
import de.beltevia.media.api.ApiException
import de.beltevia.media.api.Genre
import de.beltevia.media.api.Series
import de.beltevia.media.api.SeriesEdit
import de.beltevia.media.api.Video
import de.beltevia.media.signedIn
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking

/** Metadaten, Intro & Abspann und Genres gegen den Stand-in, angemeldet als der hinterlegte Admin. */
@OptIn(ExperimentalTestApi::class)
class AdminMetadataTest {
    /**
     * Uses fetchSemanticsNodes, which returns an empty list instead of throwing when nothing
     * matches, so the wait keeps polling with substring matching for up to 20 s.
     */
    private fun ComposeUiTest.waitText(text: String) =
        waitUntil(timeoutMillis = 20_000) { onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    /**
     * The screen cache map is remembered, so recomposing the content keeps the same map rather
     * than a new empty one.
     */
    private fun ComposeUiTest.show(app: AppState, screen: @Composable () -> Unit) =
        setContent { CompositionLocalProvider(LocalApp provides app, localScreenCache provides remember { mutableMapOf() }) { screen() } }

    @Test
    fun renamesVideoAndIdentifiesItFromCandidate() = runComposeUiTest {
        StubServer.start().use { stub ->
            val app = signedIn(stub)
            // With null as the second argument, the edit form opens. The delete test passes
            // "delete" to open the delete dialog instead.
            show(app) { AdminVideoScreen("m1", null) }
            waitText("Sortiertitel")
            // hasText matches whole text here, so the "Sortiertitel" field is not picked by the
            // label "Titel".
            onNode(hasSetTextAction() and hasText("Titel")).performTextReplacement("Das Leuchtfeuer")
            onNodeWithText("Speichern").performClick()
            waitText("Gespeichert.")
            assertEquals("Das Leuchtfeuer", runBlocking { app.api.get<Video>("/api/videos/m1") }.title)

            onNodeWithText("Identifizieren …").performClick()
            onNode(hasSetTextAction() and hasText("Suchbegriff")).performTextReplacement("Archiv")
            onNodeWithText("Suchen").performClick()
            waitText("Das Archiv")
            // The search result row holds more than the title, so the click uses a substring
            // match.
            onNodeWithText("Das Archiv", substring = true).performClick()
            waitText("Übernommen: Das Archiv")
            assertEquals("Das Archiv", runBlocking { app.api.get<Video>("/api/videos/m1") }.title)
        }
    }

    @Test
    fun deleteOpenedFromMenuRemovesVideoWithFiles() = runComposeUiTest {
        StubServer.start().use { stub ->
            val app = signedIn(stub)
            show(app) { AdminVideoScreen("m3", "delete") }
            waitText("„Küstenwache“ löschen?")
            // The dialog's toggle is ticked before deleting; the file name appears once it is on.
            onNode(isToggleable() and hasAnyAncestor(isDialog())).performClick()
            waitText("Küstenwache.mkv")
            onNode(hasText("Löschen") and hasAnyAncestor(isDialog())).performClick()
            // The removal is confirmed from the stub's printed log, because no status text on
            // screen is checked for it.
            waitUntil(timeoutMillis = 20_000) { "vom Datenträger entfernt" in stub.log }
            val gone = runBlocking { runCatching { app.api.get<Video>("/api/videos/m3") } }.exceptionOrNull()
            // After the delete, reading the video fails with an ApiException whose status is 404.
            assertEquals(404, (gone as ApiException).status)
        }
    }

    @Test
    fun browseOpensSeriesEpisodesAndSegmentsOverview() = runComposeUiTest {
        StubServer.start().use { stub ->
            val app = signedIn(stub)
            // setContent may be called only once per test, so later screens are swapped in by
            // assigning this state.
            var screen by mutableStateOf<@Composable () -> Unit>({ AdminMetadataScreen() })
            show(app) { screen() }
            waitText("Der Leuchtturm")
            onNodeWithText("Serien").performClick()
            waitText("2 Staffeln · 5 Folgen")
            onNodeWithText("Nordlicht").performClick()
            // Clicking a series only changes app.nav. The test checks the navigation target and
            // then shows the matching screen itself.
            assertEquals(Screen.AdminMetaSeries("s1", "Nordlicht"), app.nav.current)
            screen = { AdminMetaSeriesScreen("s1", "Nordlicht") }
            waitText("3. Polarnacht")
            screen = { AdminSegmentsScreen() }
            waitText("2/5 Intro")
        }
    }

    @Test
    fun savesSeriesGenresAndSeasonName() = runComposeUiTest {
        StubServer.start().use { stub ->
            val app = signedIn(stub)
            show(app) { AdminSeriesScreen("s1", null) }
            waitText("Mystery")
            onNodeWithText("Von TheTVDB neu holen").performClick()
            waitText("Neu geholt.")
            // Clicking the genre entry toggles it, and the test then checks that it is stored on
            // the series.
            onNodeWithText("Mystery").performClick()
            onNodeWithText("Speichern").performClick()
            waitText("Gespeichert.")
            assertTrue("Mystery" in runBlocking { app.api.get<Series>("/api/series/s1") }.genres)

            // Scrolls the scrollable container until the season save button is composed, since the
            // clicks below need it to exist.
            onNode(hasScrollAction()).performScrollToNode(hasText("Staffel speichern"))
            // The first Name field and the first save button belong to the same season, and the
            // assertion then reads it as number 1.
            onAllNodes(hasSetTextAction() and hasText("Name")).onFirst().performTextReplacement("Der Anfang")
            onAllNodesWithText("Staffel speichern").onFirst().performClick()
            waitText("Staffel gespeichert.")
            val seasons = runBlocking { app.api.get<SeriesEdit>("/api/admin/series/s1") }.seasons
            assertEquals("Der Anfang", seasons.first { it.number == 1 }.name)
        }
    }

    @Test
    fun savesEpisodeIntroAndLocksSeries() = runComposeUiTest {
        StubServer.start().use { stub ->
            val app = signedIn(stub)
            show(app) { AdminSegmentsSeriesScreen("s1", "Nordlicht") }
            waitText("Der Fund")
            // The intro start is typed as minutes:seconds, so 0:40 is expected back as 40.0
            // seconds.
            onAllNodes(hasSetTextAction() and hasText("Intro ab")).onFirst().performTextReplacement("0:40")
            onAllNodesWithText("Speichern").onFirst().performClick()
            waitText("Gespeichert: Der Fund")
            var seg = runBlocking { app.api.get<SeriesSegments>("/api/admin/segments/s1") }
            val e101 = seg.seasons.first().episodes.first { it.id == "e101" }
            assertEquals(40.0, e101.introStart)
            // Saving one episode locks that episode but leaves the series unlocked.
            assertTrue(e101.locked)
            assertFalse(seg.locked)

            onAllNodes(isToggleable()).onFirst().performClick() // „Serie gesperrt“
            waitText("Gesperrt.")
            seg = runBlocking { app.api.get<SeriesSegments>("/api/admin/segments/s1") }
            // Locking the series must also lock every episode in every season.
            assertTrue(seg.locked && seg.seasons.all { s -> s.episodes.all { it.locked } })
        }
    }

    @Test
    fun createsRenamesAndDeletesGenre() = runComposeUiTest {
        StubServer.start().use { stub ->
            val app = signedIn(stub)
            show(app) { AdminGenresScreen() }
            waitText("Abenteuer")
            onNode(hasSetTextAction() and hasText("Neues Genre")).performTextReplacement("Western")
            onNodeWithText("Anlegen").performClick()
            waitText("„Western“ angelegt.")
            // The new genre must be visible through the admin genre list, not only in the status
            // text.
            assertTrue(runBlocking { app.api.get<List<Genre>>("/api/admin/genres") }.any { it.name == "Western" })

            onAllNodesWithText("Umbenennen").onFirst().performClick() // Abenteuer
            onNode(hasSetTextAction() and hasAnyAncestor(isDialog())).performTextReplacement("Abenteuerfilm")
            onNodeWithText("Speichern").performClick()
            waitText("Umbenannt in „Abenteuerfilm“.")
            // Erst die neu geladene Liste trägt den neuen Namen.
            waitUntil(timeoutMillis = 20_000) { onAllNodesWithText("Abenteuerfilm").fetchSemanticsNodes().isNotEmpty() }
            // The rename also reaches the genres of video m2, which carried the old name.
            assertTrue("Abenteuerfilm" in runBlocking { app.api.get<Video>("/api/videos/m2") }.genres)

            // Each list row has its own Löschen button, so the confirm button is told apart by
            // sitting inside the dialog.
            onAllNodesWithText("Löschen").onFirst().performClick()
            onNode(hasText("Löschen") and hasAnyAncestor(isDialog())).performClick()
            waitText("„Abenteuerfilm“ gelöscht.")
            assertFalse(runBlocking { app.api.get<List<Genre>>("/api/admin/genres") }.any { it.name == "Abenteuerfilm" })
        }
    }
}
