/*
 * Checks `AppState` and its `Api` against the stub server and a memory store. The first test signs
 * in with a password, reads the current account, then forces an unknown refresh token and expects
 * the session to end with a message. The second test parks accounts and checks the size limit,
 * order and deduplication of `savedAccounts`, and that unreadable stored data yields an empty
 * list.
 */
package de.beltevia.media

import de.beltevia.media.api.ApiException
import de.beltevia.media.api.Me
import kotlinx.coroutines.runBlocking
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class CoreTest {
    @Test
    fun `sign in through Api reads me, and a rejected refresh ends the session`() = runBlocking {
        StubServer.start().use { stub ->
            val app = AppState(MemoryStore("server" to stub.url))
            val login = app.api.postAnon<Map<String, String>, kotlinx.serialization.json.JsonObject>(
                "/api/auth/login", mapOf("email" to "admin@beltevia.test", "password" to "Admin!2345"),
            )
            // `toString()` on a JSON string element keeps its quotes, so `trim('"')` strips them
            // to get the raw token.
            val access = login["access_token"].toString().trim('"')
            val refresh = login["refresh_token"].toString().trim('"')
            app.api.startSession(access, refresh)
            assertEquals("admin@beltevia.test", app.api.get<Me>("/api/auth/me").email)

            // A refresh token the server does not know ends the session with the server's text.
            app.api.useRefreshToken("unbekannt")
            // The failed refresh surfaces as `ApiException`, clears `hasSession` and leaves a
            // non-blank reason in `sessionEnded`.
            assertFailsWith<ApiException> { app.api.get<Me>("/api/auth/me") }
            assertFalse(app.api.hasSession)
            assertTrue(app.api.sessionEnded.value!!.isNotBlank())
        }
    }

    @Test
    fun `saved accounts keep the newest six, current first without duplicates`() {
        val app = AppState(MemoryStore("refresh_token" to "rt"))
        // Parks u0 through u6. Only the newest six are kept, so u0 falls out.
        repeat(7) { i ->
            app.me = Me(id = "u$i", email = "u$i@x", displayName = "U$i")
            app.parkCurrent()
        }
        // Parking u3 again moves it to the front instead of adding a second entry.
        app.me = Me(id = "u3", email = "u3@x", displayName = "U3")
        app.parkCurrent()
        assertEquals(listOf("u3", "u6", "u5", "u4", "u2", "u1"), app.savedAccounts.map { it.id })
        // Malformed JSON under "accounts" makes `savedAccounts` return an empty list, not throw.
        app.store.set("accounts", "{kaputt")
        assertEquals(emptyList(), app.savedAccounts)
    }
}
