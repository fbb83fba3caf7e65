package de.beltevia.media

import de.beltevia.media.api.ApiException
import de.beltevia.media.api.Me
import kotlinx.coroutines.runBlocking
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue

class CoreTest {
    @Test
    fun `sign in through Api reads me, and a rejected refresh ends the session`() = runBlocking {
        StubServer.start().use { stub ->
            val app = AppState(MemoryStore("server" to stub.url))
            val login = app.api.postAnon<Map<String, String>, kotlinx.serialization.json.JsonObject>(
                "/api/auth/login", mapOf("email" to "admin@beltevia.test", "password" to "Admin!2345"),
            )
            val access = login["access_token"].toString().trim('"')
            val refresh = login["refresh_token"].toString().trim('"')
            app.api.startSession(access, refresh)
            assertEquals("admin@beltevia.test", app.api.get<Me>("/api/auth/me").email)

            // A refresh token the server does not know ends the session with the server's text.
            app.api.useRefreshToken("unbekannt")
            assertFailsWith<ApiException> { app.api.get<Me>("/api/auth/me") }
            assertFalse(app.api.hasSession)
            assertTrue(app.api.sessionEnded.value!!.isNotBlank())
        }
    }

    @Test
    fun `wrong password shows the server's detail text`() = runBlocking {
        StubServer.start().use { stub ->
            val app = AppState(MemoryStore("server" to stub.url))
            val e = assertFailsWith<ApiException> {
                app.api.postAnon<Map<String, String>, kotlinx.serialization.json.JsonObject>(
                    "/api/auth/login", mapOf("email" to "admin@beltevia.test", "password" to "falsch"),
                )
            }
            assertEquals(401, e.status)
            assertFalse(e.message.isNullOrBlank())
        }
    }

    @Test
    fun `back stack per tab, back falls to Home root`() {
        val nav = Navigator()
        val removed = mutableListOf<Long>()
        nav.onRemove = { removed += it }
        nav.push(Screen.Movie("m1"))
        nav.tab(Screen.Search)
        nav.push(Screen.Series("s1"))
        nav.tab(Screen.Home)
        assertEquals(Screen.Movie("m1"), nav.current)
        nav.tab(Screen.Search)
        assertEquals(Screen.Series("s1"), nav.current)
        assertTrue(nav.back())          // pops the series
        assertTrue(nav.back())          // Search root → Home tab
        assertEquals(Screen.Movie("m1"), nav.current)
        assertTrue(nav.back())
        assertFalse(nav.back())          // Home root: nothing left
        assertEquals(2, removed.size)
    }

    @Test
    fun `saved accounts keep the newest six, current first without duplicates`() {
        val app = AppState(MemoryStore("refresh_token" to "rt"))
        repeat(7) { i ->
            app.me = Me(id = "u$i", email = "u$i@x", displayName = "U$i")
            app.parkCurrent()
        }
        app.me = Me(id = "u3", email = "u3@x", displayName = "U3")
        app.parkCurrent()
        assertEquals(listOf("u3", "u6", "u5", "u4", "u2", "u1"), app.savedAccounts.map { it.id })
        app.store.set("accounts", "{kaputt")
        assertEquals(emptyList(), app.savedAccounts)
    }

    @Test
    fun `PrefsStore keeps values between instances and null removes`() {
        val path = "de/beltevia/media/test-${System.nanoTime()}"
        PrefsStore(path).set("server", "http://127.0.0.1:1")
        assertEquals("http://127.0.0.1:1", PrefsStore(path).get("server"))
        PrefsStore(path).set("server", null)
        assertNull(PrefsStore(path).get("server"))
        java.util.prefs.Preferences.userRoot().node(path).removeNode()
    }
}
