package de.beltevia.media

import androidx.compose.runtime.MutableState
import de.beltevia.media.api.CatalogItem
import de.beltevia.media.api.Library
import de.beltevia.media.api.Me
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.Channel

/**
 * Der Ladebildschirm beim Start. Ruft den Server an, prüft die gespeicherte Sitzung
 * und holt Konto, Bibliotheken und den Katalog. Jeden Schritt schreibt er als Zeile
 * in [zeilen]. Ist der Server nicht erreichbar, meldet er das über [fehler] und
 * schaltet trotzdem weiter.
 *
 * Gibt immer `true` zurück, sobald er fertig ist.
 */
internal suspend fun CoroutineScope.loadApp(
    zeilen: Channel<String>,
    fehler: MutableState<String?>,
    app: AppState,
    loggedIn: MutableState<Boolean>,
): Boolean {
    zeilen.send("Verbinde mit dem Server …")
    // The info result is discarded; only whether the call returns without throwing counts.
    val wach = runCatching { app.api.info() }.isSuccess
    if (!wach) {
        fehler.value = "Server nicht erreichbar – die App versucht es gleich weiter."
        return true
    }
    if (!app.api.hasSession) return true          // keine gespeicherte Sitzung → weiter

    zeilen.send("Lade dein Konto …")
    try {
        app.me = app.api.get<Me>("/api/auth/me")
        // Set as soon as the account loads, so a later failure for libraries or the catalog still
        // leaves the user logged in while the session exists.
        loggedIn.value = true

        zeilen.send("Lade deine Bibliotheken …")
        app.libraries = app.api.get<List<Library>>("/api/libraries")

        zeilen.send("Lade Filme und Serien …")
        app.catalog = app.api.get<List<CatalogItem>>("/api/catalog")
        // Reached only when all three requests succeed.
        app.catalogPreloaded = true
    } catch (e: Exception) {
        // Bei einem Fehler zählt nur, ob die Sitzung noch besteht.
        loggedIn.value = app.api.hasSession
    }
    return true
}
