package de.beltevia.media

import androidx.compose.ui.test.*
import kotlin.test.Test

@OptIn(ExperimentalTestApi::class)
class BrowseDbgTmp {
    @Test fun dbg() = runComposeUiTest {
        StubServer.start().use { stub ->
            val store = MemoryStore("server" to stub.url, "refresh_token" to signedIn(stub).store.get("refresh_token")!!)
            setContent { App(store) }
            waitUntil(timeoutMillis = 30_000) { onAllNodesWithText("Zufällig abspielen").fetchSemanticsNodes().isNotEmpty() }
            onAllNodes(hasText("Favoriten") and hasClickAction()).fetchSemanticsNodes().forEach { println("DBG node ${it.boundsInRoot} ${it.config}") }
            onAllNodes(hasText("Favoriten") and hasClickAction()).onFirst().performClick()
            Thread.sleep(3000); waitForIdle()
            println("DBG after: " + onAllNodesWithText("Zurück").fetchSemanticsNodes().size)
            onNode(hasText("Bibliotheken") and hasClickAction()).performClick()
            waitForIdle(); Thread.sleep(2000); waitForIdle()
            println("DBG libs: " + onAllNodesWithText("Meine Listen").fetchSemanticsNodes().size)
            onNode(hasText("Für dich") and hasClickAction()).performClick()
            waitForIdle(); Thread.sleep(2000); waitForIdle()
            onNode(hasText("Empfehlungen") and hasClickAction() and hasAnyAncestor(hasScrollAction())).performClick()
            waitForIdle(); Thread.sleep(2000); waitForIdle()
            println("DBG reco: " + onAllNodesWithText("Zurück").fetchSemanticsNodes().size + " " + onAllNodesWithText("Filme").fetchSemanticsNodes().size)
        }
    }
}
