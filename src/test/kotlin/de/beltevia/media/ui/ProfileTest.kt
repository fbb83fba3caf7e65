/*
 * Drives ProfileScreen for the default signed-in account against a fresh StubServer per test.
 * profile renders the screen and, if a tab label is given, clicks it right away. serverMe reads
 * the account back from /api/auth/me, so each change is checked on the server as well as in the
 * app's own app.me or app.libraries. The password test additionally proves the new password by
 * signing in with it.
 */
package de.beltevia.media.ui

import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.runComposeUiTest
import de.beltevia.media.AppState
import de.beltevia.media.StubServer
import de.beltevia.media.api.Library
import de.beltevia.media.api.Me
import de.beltevia.media.signedIn
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking

/** Profil: Anzeigename, Passwort, Einstellung, Bibliotheks-Reihenfolge, Wiederherstellungscodes, Wechsel-PIN. */
@OptIn(ExperimentalTestApi::class)
class ProfileTest {
    private fun serverMe(app: AppState) = runBlocking { app.api.get<Me>("/api/auth/me") }

    private fun ComposeUiTest.profile(app: AppState, tab: String? = null, onLoggedOut: () -> Unit = {}) {
        setContent { CompositionLocalProvider(LocalApp provides app) { ProfileScreen(onLoggedOut) } }
        // The tab label must match exactly one node, or the click fails.
        tab?.let { onNodeWithText(it).performClick() }
    }

    private fun ComposeUiTest.waitFor(text: String) =
        waitUntil(timeoutMillis = 20_000) { onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun displayNameIsSaved() = runComposeUiTest {
        StubServer.start().use { stub ->
            val app = signedIn(stub)
            profile(app)
            // The field is found by its label; replacement clears any prefilled name first.
            onNodeWithText("Anzeigename (leer = E-Mail)").performTextReplacement("Chefin")
            onNodeWithText("Speichern").performClick()
            waitFor("Gespeichert.")
            assertEquals("Chefin", serverMe(app).displayName)
            // Both the server and the local app.me must carry the new name.
            assertEquals("Chefin", app.me?.displayName)
        }
    }

    @Test
    fun passwordChangeShowsServerErrorThenLogsOut() = runComposeUiTest {
        StubServer.start().use { stub ->
            val app = signedIn(stub)
            var loggedOut = false
            // The trailing lambda becomes onLoggedOut and only flips the local flag.
            profile(app, "🔑 Passwort") { loggedOut = true }
            onNodeWithText("Aktuelles Passwort").performTextInput("Falsch!2345")
            onNodeWithText("Neues Passwort").performTextInput("Neu!23456x")
            onNodeWithText("Neues Passwort speichern").performClick()
            waitFor("Das aktuelle Passwort stimmt nicht.")
            assertFalse(loggedOut)
            onNodeWithText("Aktuelles Passwort").performTextReplacement("Admin!2345")
            onNodeWithText("Neues Passwort speichern").performClick()
            waitUntil(timeoutMillis = 20_000) { loggedOut }
            // After a successful change the app holds no session any more.
            assertFalse(app.api.hasSession)
            // A new sign-in with the new password shows that the server stored it.
            assertEquals("admin@beltevia.test", signedIn(stub, password = "Neu!23456x").me?.email)
        }
    }

    @Test
    fun skipWatchedPreferenceIsSaved() = runComposeUiTest {
        StubServer.start().use { stub ->
            val app = signedIn(stub)
            profile(app, "🎬 Wiedergabe")
            // Schalter: Direktwiedergabe, Gesehenes überspringen, Intros überspringen
            onAllNodes(isToggleable())[1].performClick()
            // One click must yield false, so the preference is expected to start as true.
            waitUntil(timeoutMillis = 20_000) { app.me?.randomSkipWatched == false }
            assertFalse(serverMe(app).randomSkipWatched)
        }
    }

    @Test
    fun libraryOrderIsSaved() = runComposeUiTest {
        StubServer.start().use { stub ->
            val app = signedIn(stub)
            val before = runBlocking { app.api.get<List<Library>>("/api/libraries") }.map { it.id }
            profile(app, "📚 Bibliotheken")
            // Waits for the full library list, so the first ▼ belongs to the first library of that
            // complete list.
            waitUntil(timeoutMillis = 20_000) { app.libraries.size == before.size }
            onAllNodesWithText("▼").onFirst().performClick()
            // Moving the first library down one place swaps the first two ids, e.g. [a, b, c]
            // becomes [a, b, c] reordered to [b, a, c].
            val expected = listOf(before[1], before[0]) + before.drop(2)
            waitUntil(timeoutMillis = 20_000) { app.libraries.map { it.id } == expected }
            // The server's libraryOrder must match the new local order.
            assertEquals(expected, serverMe(app).libraryOrder)
        }
    }

    @Test
    fun recoveryCodesAreCreated() = runComposeUiTest {
        StubServer.start().use { stub ->
            val app = signedIn(stub)
            profile(app, "🔑 Passwort")
            onNodeWithText("Codes erzeugen").performClick()
            onNodeWithText("TOTP-Code").performTextInput("123456")
            // performScrollTo brings a button below the visible area into view before it is
            // clicked.
            onNodeWithText("Erzeugen").performScrollTo().performClick()
            waitFor("Kopieren")
            onNodeWithText("Fertig").performScrollTo().performClick()
            // After the dialog closes, the summary reports all ten codes as still unused.
            waitFor("Noch 10 von 10 Codes übrig.")
        }
    }

    @Test
    fun switchPinIsSet() = runComposeUiTest {
        StubServer.start().use { stub ->
            val app = signedIn(stub)
            profile(app)
            onNodeWithText("4 Ziffern").performTextInput("4321")
            onNodeWithText("Setzen").performClick()
            waitFor("PIN gespeichert.")
            // The server must now report that a switch PIN exists.
            assertTrue(serverMe(app).hasSwitchPin)
        }
    }
}
