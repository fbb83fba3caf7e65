package de.beltevia.media.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.runComposeUiTest
import de.beltevia.media.BackDispatcher
import de.beltevia.media.Screen
import de.beltevia.media.StubServer
import de.beltevia.media.signedIn
import de.beltevia.media.api.Progress
import kotlinx.coroutines.runBlocking
import kotlin.test.Test

/** The player screen with libmpv and the real Api against the stand-in. */
@OptIn(ExperimentalTestApi::class)
class PlayerScreenTest {
    @Test
    fun episodePlaysWithSubtitlesAndBackSavesTheProgress() = runComposeUiTest {
        StubServer.start().use { stub ->
            val app = signedIn(stub).apply { subtitlePref = "lang:de" }
            app.nav.push(Screen.Player("e101"))
            setContent {
                CompositionLocalProvider(LocalApp provides app) {
                    val s = app.nav.current
                    if (s is Screen.Player) PlayerScreen(s) else Text("Startseite")
                }
            }
            // The remembered language picks the German track; its second cue shows once playback
            // has run past 3.5 s.
            waitUntil(timeoutMillis = 30_000) {
                onAllNodesWithText("Untertitel aus dem Stub").fetchSemanticsNodes().isNotEmpty()
            }
            // Escape/back leaves the player; leaving saves the position.
            runOnIdle { BackDispatcher.back() }
            waitUntil(timeoutMillis = 10_000) { onAllNodesWithText("Startseite").fetchSemanticsNodes().isNotEmpty() }
            waitUntil(timeoutMillis = 10_000) {
                runBlocking { app.api.get<Progress>("/api/progress/e101").positionSeconds >= 3.5 }
            }
        }
    }
}
