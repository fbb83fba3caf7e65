/*
 * Exercises LoginScreen against a fresh StubServer per test, with an AppState built on a
 * MemoryStore that holds only the server URL. show sets loggedIn through the screen's completion
 * callback. Tests fill in the form, wait for that flag or for a message, and then confirm the
 * session by asking /api/auth/me through the same app's Api. Besides the plain password sign-in,
 * the tests cover a TOTP second factor, a rejected password, changing an expired password, and
 * switching to a parked account with a PIN.
 */
package de.beltevia.media.ui

import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.runComposeUiTest
import de.beltevia.media.AppState
import de.beltevia.media.MemoryStore
import de.beltevia.media.StubServer
import de.beltevia.media.addAccount
import de.beltevia.media.api.LoginRequest
import de.beltevia.media.api.LoginResponse
import de.beltevia.media.api.Me
import de.beltevia.media.savedAccounts
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlinx.coroutines.runBlocking

/** Anmelden über LoginScreen und die echte Api gegen den Stand-in (stubs/server.py). */
@OptIn(ExperimentalTestApi::class)
class LoginTest {
    /**
     * Written by the login callback and polled by waitUntil; it starts false in each test because
     * the test framework creates a new instance for every test method.
     */
    private var loggedIn = false

    private fun ComposeUiTest.show(app: AppState) = setContent {
        // The callback is the only success signal the tests observe from the screen.
        CompositionLocalProvider(LocalApp provides app) { LoginScreen(app) { loggedIn = true } }
    }

    private fun ComposeUiTest.waitForText(text: String) =
        waitUntil(timeoutMillis = 20_000) { onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Fields are chosen by their label together with hasSetTextAction, so plain text using the
     * same words is not matched.
     */
    private fun ComposeUiTest.enterCredentials(email: String, password: String) {
        onNode(hasSetTextAction() and hasText("E-Mail")).performTextInput(email)
        onNode(hasSetTextAction() and hasText("Passwort")).performTextInput(password)
        onNodeWithText("Weiter").performClick()
    }

    /**
     * Asks the server which account the app's current session belongs to.
     */
    private fun me(app: AppState) = runBlocking { app.api.get<Me>("/api/auth/me") }

    @Test
    fun passwordSignInStartsSession() = runComposeUiTest {
        StubServer.start().use { stub ->
            val app = AppState(MemoryStore("server" to stub.url))
            show(app)
            enterCredentials("admin@beltevia.test", "Admin!2345")
            waitUntil(timeoutMillis = 20_000) { loggedIn }
            assertEquals("admin@beltevia.test", me(app).email)
            // The store remembers the email after a successful sign-in.
            assertEquals("admin@beltevia.test", app.store.get("last_email"))
        }
    }

    @Test
    fun secondFactorByTotpCode() = runComposeUiTest {
        StubServer.start().use { stub ->
            val app = AppState(MemoryStore("server" to stub.url))
            show(app)
            enterCredentials("totp@beltevia.test", "Totp!2345")
            waitForText("Code eingeben")
            // The sixth digit submits the code without pressing the button.
            onNode(hasSetTextAction()).performTextInput(StubServer.totp("JBSWY3DPEHPK3PXP"))
            waitUntil(timeoutMillis = 20_000) { loggedIn }
            assertEquals("totp@beltevia.test", me(app).email)
        }
    }

    @Test
    fun wrongPasswordShowsServerText() = runComposeUiTest {
        StubServer.start().use { stub ->
            val app = AppState(MemoryStore("server" to stub.url))
            show(app)
            enterCredentials("admin@beltevia.test", "Falsch!999")
            waitForText("E-Mail oder Passwort falsch.")
            assertFalse(loggedIn)
            // A failed attempt must leave no refresh token in the store.
            assertNull(app.store.get("refresh_token"))
        }
    }

    @Test
    fun expiredPasswordIsChangedThenSignInWithNewOne() = runComposeUiTest {
        StubServer.start().use { stub ->
            val app = AppState(MemoryStore("server" to stub.url))
            show(app)
            enterCredentials("alt@beltevia.test", "Alt!23456")
            waitForText("Neues Passwort")
            onNode(hasSetTextAction()).performTextInput("Neu!Pass123")
            onNodeWithText("Passwort setzen").performClick()
            waitForText("Passwort geändert. Bitte mit dem neuen Passwort anmelden.")
            // Only the new password is typed, so the form is expected to keep the email after the
            // change.
            onNode(hasSetTextAction() and hasText("Passwort")).performTextInput("Neu!Pass123")
            onNodeWithText("Weiter").performClick()
            waitUntil(timeoutMillis = 20_000) { loggedIn }
            assertEquals("alt@beltevia.test", me(app).email)
        }
    }

    @Test
    fun switchToSavedAccountWithPin() = runComposeUiTest {
        StubServer.start().use { stub ->
            val app = AppState(MemoryStore("server" to stub.url))
            // Signed in as the child account, then "Konto hinzufügen": the account with its PIN is
            // parked and the login starts afresh.
            runBlocking {
                // Signs in outside the UI; the non-null assertions on the next line fail the test
                // if either token is missing.
                val r = app.api.postAnon<LoginRequest, LoginResponse>("/api/auth/login", LoginRequest("kind@beltevia.test", "Kind!2345"))
                app.api.startSession(r.accessToken!!, r.refreshToken!!)
            }
            app.me = me(app)
            // addAccount parks the signed-in account, and savedAccounts must be empty again after
            // a successful switch.
            app.addAccount()
            show(app)
            onNodeWithText("🔒 mit PIN").performClick()
            // Replacement rather than input, so the second attempt does not append to the wrong
            // PIN.
            onNode(hasSetTextAction() and hasText("4 Ziffern")).performTextReplacement("9999")
            onNodeWithText("Wechseln").performClick()
            waitForText("PIN falsch.")
            // switchEpoch counts completed switches, so a wrong PIN must leave it at 0.
            assertEquals(0, app.switchEpoch)
            onNode(hasSetTextAction() and hasText("4 Ziffern")).performTextReplacement("1234")
            onNodeWithText("Wechseln").performClick()
            waitUntil(timeoutMillis = 20_000) { app.switchEpoch == 1 }
            assertEquals("kind@beltevia.test", me(app).email)
            assertEquals(emptyList(), app.savedAccounts)
        }
    }
}
