/*
 * Tests the admin screens as Compose UI tests, each against its own StubServer and signed in as
 * the seeded admin, except for one test that uses a non-admin account. Most tests render a single
 * screen through show, fill fields by label with type and wait for a confirmation text. They then
 * check the result through the API or through what the stub printed, such as sent mails and
 * Telegram messages. The last test instead starts the whole App from a MemoryStore that holds a
 * refresh token and moves through its navigation shell.
 */
package de.beltevia.media.ui

import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.runComposeUiTest
import de.beltevia.media.AppState
import de.beltevia.media.MemoryStore

import de.beltevia.media.App
import de.beltevia.media.StubServer
import de.beltevia.media.signedIn
import de.beltevia.media.api.AdminLibrary
import de.beltevia.media.api.AdminSettings
import de.beltevia.media.api.AdminUser
import de.beltevia.media.api.Heartbeat
import de.beltevia.media.api.HeartbeatResponse
import de.beltevia.media.api.TelegramSettings
import de.beltevia.media.api.WishLimits
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking

/** Die Admin-Screens gegen den Stand-in, angemeldet als der hinterlegte Admin. */
@OptIn(ExperimentalTestApi::class)
class AdminTest {
    /**
     * substring defaults to true. Pass false to wait for a node whose whole text matches.
     */
    private fun ComposeUiTest.waitText(text: String, substring: Boolean = true) =
        waitUntil(timeoutMillis = 20_000) { onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Finds the field by its exact label. onNode fails if no node or more than one node matches,
     * so an ambiguous label makes the test fail here.
     */
    private fun ComposeUiTest.type(label: String, value: String) =
        onNode(hasSetTextAction() and hasText(label)).performTextReplacement(value)

    /**
     * A new cache map is created on each composition of this content, not remembered across
     * recompositions.
     */
    private fun ComposeUiTest.show(app: AppState, screen: @androidx.compose.runtime.Composable () -> Unit) =
        setContent { CompositionLocalProvider(LocalApp provides app, localScreenCache provides mutableMapOf()) { screen() } }

    @Test
    fun createsLibraryAndScans() = runComposeUiTest {
        StubServer.start().use { stub ->
            val app = signedIn(stub)
            show(app) { AdminLibrariesScreen() }
            waitText("Neue Bibliothek")
            onNodeWithText("Neue Bibliothek").performClick()
            type("Name", "Dokus")
            type("Pfad auf dem Server", "/media/dokus")
            onNodeWithText("Speichern").performClick()
            // The new library shows as a movie library, because no other type was picked. The API
            // check below confirms mediaType "movie".
            waitText("Filme · /media/dokus")
            val libs = runBlocking { app.api.get<List<AdminLibrary>>("/api/admin/libraries") }
            assertTrue(libs.any { it.name == "Dokus" && it.path == "/media/dokus" && it.mediaType == "movie" })
            onNodeWithText("Jetzt scannen").performClick()
            waitText("Scan eingereiht")
        }
    }

    @Test
    fun createsUserChangesLimitAndResetsTwoFactor() = runComposeUiTest {
        StubServer.start().use { stub ->
            val app = signedIn(stub)
            show(app) { AdminUsersScreen() }
            waitText("Neuer Benutzer")
            onNodeWithText("Neuer Benutzer").performClick()
            type("Benutzername (E-Mail-Format)", "gast@beltevia.test")
            type("Passwort (min. 8)", "Gast!2345")
            onNodeWithText("Anlegen").performClick()
            waitText("gast@beltevia.test angelegt.")
            // The status message also contains the address, so an exact match waits for the list
            // row itself.
            waitText("gast@beltevia.test", substring = false)
            onNodeWithText("gast@beltevia.test").performClick()
            type("Filme-Limit", "3")
            onNodeWithText("Speichern").performClick()
            waitText("Gespeichert.")
            // Opens the detail dialog of the user who has TOTP set up; the name is matched as part
            // of the row text.
            onNodeWithText("Tom Totp", substring = true).performClick()
            // Zahlen und Bibliotheken laden im Dialog nach und verschieben die Knöpfe darunter.
            waitText("Gesehen ")
            waitText("Kinderfilme")
            // Content loading later pushes the button down, so it is scrolled into view only after
            // both texts have appeared.
            onNodeWithText("2FA zurücksetzen").performScrollTo().performClick()
            waitText("2FA von totp@beltevia.test zurückgesetzt.")
            val users = runBlocking { app.api.get<List<AdminUser>>("/api/admin/users") }
            assertEquals(3, users.single { it.email == "gast@beltevia.test" }.wishMovieLimit)
            // After the reset, this user no longer reports a configured TOTP.
            assertFalse(users.single { it.email == "totp@beltevia.test" }.totpConfigured)
        }
    }

    @Test
    fun activityShowsSessionAndSendsStop() = runComposeUiTest {
        StubServer.start().use { stub ->
            val app = signedIn(stub)
            // A session at 65 s of 600 s, which the activity screen is expected to show as 1:05 /
            // 10:00.
            val beat = Heartbeat("play-1", "m1", 65.0, 600.0, "playing")
            // Posting a heartbeat first creates the session that the activity screen lists.
            runBlocking { app.api.post<Heartbeat, HeartbeatResponse>("/api/playback/heartbeat", beat) }
            show(app) { AdminActivityScreen() }
            waitText("Anna Admin · Der Leuchtturm")
            onNodeWithText("1:05 / 10:00", substring = true).assertExists()
            onNodeWithText("Stoppen").performClick()
            onNodeWithText("Senden").performClick()
            waitText("Befehl gesendet")
            // The stop command is delivered in the response to the next heartbeat of the same play
            // id.
            val next = runBlocking { app.api.post<Heartbeat, HeartbeatResponse>("/api/playback/heartbeat", beat) }
            assertEquals("stop", next.command?.action)
        }
    }

    @Test
    fun savesSmtpSettings() = runComposeUiTest {
        StubServer.start().use { stub ->
            val app = signedIn(stub)
            show(app) { AdminSettingsScreen() }
            waitText("Mailversand (SMTP)")
            type("Server", "mail.beltevia.test")
            type("Port", "465")
            onNodeWithText("Speichern").performClick()
            waitText("Gespeichert.")
            val s = runBlocking { app.api.get<AdminSettings>("/api/admin/settings") }
            assertEquals("mail.beltevia.test", s.smtp.host)
            assertEquals(465, s.smtp.port)
            // Das maskierte Passwort wurde nicht als neues Passwort gespeichert.
            assertEquals("********", s.smtp.password)
        }
    }

    @Test
    fun savesTemplateAndSendsTestMail() = runComposeUiTest {
        StubServer.start().use { stub ->
            val app = signedIn(stub)
            show(app) { AdminMailTemplatesScreen() }
            waitText("Anmeldecode")
            onNodeWithText("Anmeldecode").performClick()
            type("Betreff", "Dein Code für Beltevia")
            // The preview updates from the typed subject before anything is saved.
            waitText("Betreff: Dein Code für Beltevia")
            onNodeWithText("Speichern").performClick()
            waitText("Gespeichert – neue Mails")
            onNodeWithText("Testmail senden").performClick()
            waitText("Testmail „Anmeldecode“")
            // The test mail goes to the signed-in admin and carries the newly saved subject.
            assertTrue("MAIL an admin@beltevia.test: Dein Code für Beltevia" in stub.log)
        }
    }

    @Test
    fun mailTemplatesShowTheLoadError() = runComposeUiTest {
        StubServer.start().use { stub ->
            val app = signedIn(stub)
            // ServerSocket(0) takes a free port and releases it again, so the stored server URL
            // points at a port where nothing listens and loading fails.
            app.store.set("server", "http://127.0.0.1:${java.net.ServerSocket(0).use { it.localPort }}")
            show(app) { AdminMailTemplatesScreen() }
            waitText("Keine Verbindung zum Server")
        }
    }

    @Test
    fun sendsSystemMailToAll() = runComposeUiTest {
        StubServer.start().use { stub ->
            val app = signedIn(stub)
            show(app) { AdminMailScreen() }
            waitText("Versand über smtp.beltevia.test")
            type("Betreff", "Wartung")
            type("Text", "Heute Abend ist der Server kurz weg.")
            onNodeWithText("Senden").performClick()
            waitText("Gesendet an")
            // A mail to another seeded user in the log shows that the message went to more than
            // the sender.
            assertTrue("MAIL an kind@beltevia.test: Wartung" in stub.log)
        }
    }

    @Test
    fun savesRequestLimitsAndUserLimit() = runComposeUiTest {
        StubServer.start().use { stub ->
            val app = signedIn(stub)
            show(app) { AdminRequestLimitsScreen() }
            waitText("kind@beltevia.test")
            type("pro Tage", "14")
            onNodeWithText("Speichern").performClick()
            waitText("Gespeichert.")
            // Only the day window changed to 14; the other two limits keep the values the stub
            // already had.
            assertEquals(WishLimits(5, 2, 14), runBlocking { app.api.get<WishLimits>("/api/admin/wishes/limits") })
            onNodeWithText("kind@beltevia.test").performClick()
            // Der Dialog liegt über dem Screen, der ein gleich beschriftetes Feld hat.
            onAllNodes(hasSetTextAction() and hasText("Filme")).onLast().performTextReplacement("-1")
            onAllNodesWithText("Speichern").onLast().performClick()
            // A limit of −1 is shown as unlimited.
            waitText("Filme unbegrenzt")
        }
    }

    @Test
    fun savesAndTestsTelegramTemplate() = runComposeUiTest {
        StubServer.start().use { stub ->
            val app = signedIn(stub)
            show(app) { AdminTelegramScreen() }
            waitText("Anfrage verfügbar")
            // The field is found by its current text, which is the default template.
            onNode(hasSetTextAction() and hasText("Jetzt verfügbar: {title}")).performTextReplacement("Da: {title} ({year})")
            // Index 1 picks the second "Test senden" button. It sends the edited template, which
            // is not yet saved, and the log line is expected to show {title} and {year} filled in.
            onAllNodesWithText("Test senden")[1].performClick()
            waitText("Testnachricht gesendet")
            assertTrue("TELEGRAM (available (Test)): Da: Sternenfahrt (2021)" in stub.log)
            onNodeWithText("Speichern").performClick()
            waitText("Gespeichert.")
            val t = runBlocking { app.api.get<TelegramSettings>("/api/admin/wishes/telegram") }
            // Only the save stores the template; the test send before it did not need it stored.
            assertEquals("Da: {title} ({year})", t.config.available.template)
        }
    }

    @Test
    fun refusesNonAdmin() = runComposeUiTest {
        StubServer.start().use { stub ->
            val app = signedIn(stub, "kind@beltevia.test", "Kind!2345")
            show(app) { AdminUsersScreen() }
            // For a non-admin, the users screen shows a retry prompt and never offers to create
            // users.
            waitText("Erneut versuchen")
            onNodeWithText("Neuer Benutzer").assertDoesNotExist()
        }
    }

    @Test
    fun adminTabsOpenTheirScreensInTheShell() = runComposeUiTest {
        StubServer.start().use { stub ->
            // The stand-in's update offer was dismissed before, so it does not come up again.
            val store = MemoryStore("server" to stub.url, "refresh_token" to signedIn(stub).store.get("refresh_token")!!, "update_dismissed" to "2")
            setContent { App(store) }
            waitUntil(timeoutMillis = 30_000) { onAllNodesWithContentDescription("Menü").fetchSemanticsNodes().isNotEmpty() }
            onNodeWithContentDescription("Menü").performClick()
            val entry = onNode(hasText("Verwaltung") and isSelectable())
            // The menu slides in from the left. The click waits until the entry's left edge is no
            // longer left of the root's origin.
            waitUntil(timeoutMillis = 20_000) { entry.fetchSemanticsNode().boundsInRoot.left >= 0f }
            entry.performClick()
            waitText("Ordner auf dem Server")
            // Each pair holds a tab label and a text from the screen that tab opens.
            listOf(
                "Aktivität" to "Was gerade läuft", "Einstellungen" to "Gelten für den ganzen Server",
                "Nutzer" to "Konten, Rechte", "Branding" to "Eigene Logos", "Mails" to "Alle Mails, die",
            ).forEach { (tab, title) ->
                onNode(hasText(tab) and hasClickAction()).performClick()
                waitText(title)
            }
            // From Mails through the menu to Vorschläge: the page shows what it loaded.
            onNodeWithContentDescription("Menü").performClick()
            val suggestions = onNode(hasText("Vorschläge") and isSelectable())
            waitUntil(timeoutMillis = 20_000) { suggestions.fetchSemanticsNode().boundsInRoot.left >= 0f }
            suggestions.performClick()
            waitText("Dunkles Thema für die Anmeldung")
        }
    }
}
