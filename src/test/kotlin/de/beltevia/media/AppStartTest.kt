package de.beltevia.media

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.runComposeUiTest
import androidx.compose.ui.test.ComposeUiTest
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import kotlin.test.Test
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking

/** The start job through App(): splash, then login or shell; tabs keep their stacks; live reload. */
@OptIn(ExperimentalTestApi::class)
class AppStartTest {
    private fun ComposeUiTest.waitForText(text: String, timeout: Long = 30_000) =
        waitUntil(timeoutMillis = timeout) { onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    private fun ComposeUiTest.click(text: String) = onNode(hasText(text) and hasClickAction()).performClick()

    @Test
    fun `without a session the login screen follows the splash`() = runComposeUiTest {
        StubServer.start().use { stub ->
            setContent { App(MemoryStore("server" to stub.url)) }
            waitForText("Passwort")
            onAllNodesWithText("Für dich").fetchSemanticsNodes().let { assertTrue(it.isEmpty()) }
        }
    }

    @Test
    fun `a stored session opens the shell with the update offer, tabs keep their stacks, events reload the libraries`() = runComposeUiTest {
        StubServer.start().use { stub ->
            val signed = signedIn(stub)
            // A second start: only the stored refresh token is carried over.
            val store = MemoryStore("server" to stub.url, "refresh_token" to signed.store.get("refresh_token")!!)
            setContent { App(store) }
            waitForText("Zufällig abspielen")
            // The stand-in offers version 2 over the build's 0: the update dialog comes first.
            waitForText("Version 1.0.1 verfügbar")
            click("Später")

            // Für dich opens Favoriten on its tab; another tab and back keeps it.
            onAllNodes(hasText("Favoriten") and hasClickAction()).onFirst().performClick()
            waitForText("Zurück")
            click("Suche")
            waitUntil { onAllNodesWithText("Zurück").fetchSemanticsNodes().isEmpty() }
            click("Für dich")
            waitForText("Zurück")
            onNodeWithContentDescription("Zurück").performClick()
            waitUntil { onAllNodesWithText("Zurück").fetchSemanticsNodes().isEmpty() }
            // Back on another tab's root goes to Für dich.
            click("Suche")
            waitUntil { onAllNodesWithText("Zufällig abspielen").fetchSemanticsNodes().isEmpty() }
            runOnIdle { BackDispatcher.back() }
            waitForText("Zufällig abspielen")

            // Another client adds a library; the event stream bumps liveTick and the shell reloads.
            click("Bibliotheken")
            runBlocking {
                signed.api.send(HttpMethod.Post, "/api/admin/libraries") {
                    contentType(ContentType.Application.Json)
                    setBody("""{"name":"Neuzugänge","media_type":"movie","paths":["/media/neu"]}""")
                }
            }
            waitForText("Neuzugänge")

            // Only a strictly higher version is offered: a build that is 1.0.1 gets none.
            System.setProperty("beltevia.version.code", "2")
            try { assertNull(runBlocking { signed.checkUpdate() }) } finally { System.clearProperty("beltevia.version.code") }
        }
    }
}
