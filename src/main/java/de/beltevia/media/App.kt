/*
 * Builds the root of the Compose app and decides what it shows. App creates one AppState from a
 * key-value store, applies the accent color and provides the app state and the measured layout to
 * everything below. AppContent first runs a splash phase: loading feeds status lines through a
 * channel to a ticker coroutine. It then switches between a loading view, the login screen and the
 * main shell using a three-valued login flag. MainShell renders the current navigation entry
 * inside a saveable state holder keyed by entry id, and shows update and what's-new dialogs that
 * remember their state under store keys.
 */
package de.beltevia.media

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AddCircle
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.VideoLibrary
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveableStateHolder
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import de.beltevia.media.api.AppRelease
import de.beltevia.media.api.Library
import de.beltevia.media.api.Me
import de.beltevia.media.player.*
import de.beltevia.media.ui.*
import kotlin.time.TimeSource
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.channels.Channel
import androidx.compose.runtime.MutableState

/**
 * Five top-level destinations, each pairing a Screen with its German label and icon, with Home
 * first.
 */
internal val TABS = listOf(
    Tab(Screen.Home, "Für dich", Icons.Filled.Home),
    Tab(Screen.Libraries, "Bibliotheken", Icons.Filled.VideoLibrary),
    Tab(Screen.Search, "Suche", Icons.Filled.Search),
    Tab(Screen.Requests, "Anfragen", Icons.Filled.AddCircle),
    Tab(Screen.Profile, "Profil", Icons.Filled.Person),
)

@Composable
fun App(store: KeyValueStore = remember { createStore() }) {
    val app = remember {
        // The stored accent is applied once, before the first frame, so the last user's theme
        // shows while the profile is still unknown.
        AppState(store).also { ThemeState.accent = themeColor(store.get("theme")) }
    }
    val layout = rememberDeviceKind()
    // Das Theme folgt dem Akzent des eingeloggten Users und wird gespeichert
    LaunchedEffect(app.me?.theme, app.me?.id) {
        if (app.me != null) {
            ThemeState.accent = themeColor(app.me?.theme)
            store.set("theme", app.me?.theme)
        }
    }

    MaterialTheme(colorScheme = BelteviaColors) {
        CompositionLocalProvider(LocalContentColor provides BelteviaColors.onBackground) {
            Surface(
                modifier = Modifier.fillMaxSize(),
                color = Background,
                contentColor = BelteviaColors.onBackground,
            ) {
                // BoxWithConstraints supplies maxWidth and maxHeight for LayoutInfo, so the
                // provided layout is rebuilt whenever the available size changes.
                BoxWithConstraints(Modifier.fillMaxSize()) {
                    CompositionLocalProvider(
                        LocalApp provides app,
                        LocalLayout provides LayoutInfo(layout, maxWidth, maxHeight),
                    ) {
                        AppContent(app)
                    }
                }
            }
        }
    }
}

@Composable
private fun AppContent(app: AppState) {
    // Three states: null means undecided and shows Loading, false shows the login screen, true
    // shows the main shell. It starts undecided only when the API already holds a session.
    var loggedIn by remember { mutableStateOf<Boolean?>(if (app.api.hasSession) null else false) }
    val ended by app.api.sessionEnded.collectAsState()
    // Any non-null session-end value forces the login screen, even during the splash.
    LaunchedEffect(ended) { if (ended != null) loggedIn = false }

    // Splash mit Statuszeile, solange die App startet
    var splash by remember { mutableStateOf(true) }
    // Kept as a MutableState object rather than only a delegate, so anzeige can write status lines
    // into it from its own coroutine. The delegate on the next line reads the same state.
    val splashStatusState = remember { mutableStateOf("Starte Beltevia Media …") }
    var splashStatus by splashStatusState
    LaunchedEffect(Unit) {
        val startedAt = TimeSource.Monotonic.markNow()
        val tickerRate = 600L
        // The channel is unlimited, so send never suspends. Lines queue up and are shown at the
        // fixed rate however fast loading is.
        val steps = Channel<String>(Channel.UNLIMITED)
        // Zeigt die Statuszeilen nacheinander im festen Takt an
        val animation = launch { anzeige(tickerRate, steps, splashStatusState) }

        var failure: String? = null
        // null, wenn die Vorbereitung nicht innerhalb von 15 Sekunden fertig wird
        val done = withTimeoutOrNull(15_000) {
            // Server prüfen, Konto, Bibliotheken und Katalog laden; jeder Schritt wird eine Statuszeile.
            val fehler = mutableStateOf<String?>(null)
            val signedIn = mutableStateOf(false)
            // loadApp reports through the two states passed in; both are read only after it
            // returns.
            loadApp(steps, fehler, app, signedIn)
            failure = fehler.value
            // Only ever raises the flag. Without a confirmed sign-in, the flag stays as it was and
            // is settled after the splash.
            if (signedIn.value) loggedIn = true
            true
        }
        // Copied into a local val because failure is a var assigned inside a lambda, so Kotlin
        // cannot smart-cast it for the checks below.
        val message = failure
        // On failure the ticker stops and the error stays as the final status. On timeout the
        // ticker also stops and any queued lines are dropped. Otherwise a closing sequence is
        // queued to suit the login outcome.
        if (message != null) {
            animation.cancel()
            splashStatus = message
        } else if (done == null) {
            animation.cancel()
        } else if (loggedIn != true) {
            listOf("Prüfe die sichere Verbindung …", "Bereite die Anmeldung vor …", "Bereit zur Anmeldung")
                .forEach { steps.send(it) }
        } else {
            listOf(
                "Hole Cover und Hintergrundbilder …",
                "Schaue nach, wo du zuletzt warst …",
                "Stelle „Für dich“ zusammen …",
                "Fertig",
            ).forEach { steps.send(it) }
        }
        // Closing ends the for loop in anzeige once the queued lines have been shown. Without it,
        // join would never return.
        steps.close()
        animation.join()

        // Der Splash bleibt mindestens 5 Sekunden sichtbar
        val elapsed = startedAt.elapsedNow().inWholeMilliseconds
        // Example: if loading and ticker took 3200 ms, the splash waits another 1800 ms. At 5000
        // ms or more there is no extra wait.
        if (elapsed < 5000L) delay(5000L - elapsed)
        // Ohne Ergebnis entscheidet die gespeicherte Sitzung
        if (loggedIn == null) loggedIn = app.api.hasSession
        splash = false
    }
    // Returning early means none of the effects below start until the splash has finished.
    if (splash) {
        SplashScreen(splashStatus)
        return
    }

    // Account-Wechsel: Navigation zurücksetzen und die Sitzung neu prüfen
    LaunchedEffect(app.switchEpoch) {
        // Epoch 0 is the starting value, so the first composition does not reset anything. Setting
        // null shows Loading and lets the profile effect decide again.
        if (app.switchEpoch > 0) {
            app.nav.reset()
            loggedIn = null
        }
    }
    // Server hinzugefügt → zurück zum Login-Screen
    LaunchedEffect(app.addEpoch) {
        if (app.addEpoch > 0) {
            app.nav.reset()
            loggedIn = false
        }
    }

    // Bei gespeicherter Sitzung das Profil laden
    LaunchedEffect(loggedIn) {
        // Runs for both null and true, but fetches only when no profile is loaded. On failure the
        // flag falls back to whether a session still exists, so a kept session with an unreachable
        // profile still opens the shell.
        if (loggedIn != false && app.me == null) {
            try {
                app.me = app.api.get<Me>("/api/auth/me")
                loggedIn = true
            } catch (_: Exception) {
                loggedIn = app.api.hasSession
            }
        }
    }

    when (loggedIn) {
        null -> Loading()
        // Clearing me makes the profile effect fetch the new account, because it only loads when
        // me is null.
        false -> LoginScreen(app, onLoggedIn = {
            app.me = null
            loggedIn = null // Profil der neuen Sitzung laden
            app.nav.reset() // jeder Nutzer fängt frisch auf "Für dich" an
        })
        true -> MainShell(app, onLoggedOut = {
            app.me = null
            app.nav.reset()
            loggedIn = false
        })
    }
}

private fun Screen.isAdmin(): Boolean = this::class.simpleName?.startsWith("Admin") ?: false

@Composable
private fun MainShell(app: AppState, onLoggedOut: () -> Unit) {
    val layout = LocalLayout.current
    val current = app.nav.current
    val inPlayer = current is Screen.Player
    val activeTab = app.nav.activeTab

    // Zurück-Geste: mittendrin einen Screen zurück, sonst zuerst zum ersten Tab
    PlatformBackHandler(!inPlayer && (app.nav.depth > 1 || activeTab != Screen.Home)) {
        app.nav.back()
    }
    val holder = rememberSaveableStateHolder()
    // Remembered per holder so the callback stays stable. Navigation passes an entry id, and the
    // saved UI state of that entry is dropped from the holder.
    app.nav.onRemove = remember(holder) { { id: Long -> holder.removeState(id) } }

    LaunchedEffect(Unit) {
        app.runLive()
    }
    // Bei jeder Live-Änderung die Bibliotheken neu holen
    LaunchedEffect(app.liveTick) {
        // Skips the starting value 0. runCatching swallows request errors, so the previous library
        // list stays in place.
        if (app.liveTick > 0) {
            runCatching {
                app.libraries = app.api.get<List<Library>>("/api/libraries")
            }
        }
    }

    // App-Update prüfen; eine weggeklickte Version wird nicht erneut angezeigt
    var update by remember { mutableStateOf<AppRelease?>(null) }
    LaunchedEffect(Unit) {
        val found = app.checkUpdate()
        // The dismissed version is stored as a string. Example: with "42" stored, release 42 stays
        // hidden but release 43 is shown.
        if (found != null && app.store.get("update_dismissed") != found.versionCode.toString()) {
            update = found
        }
    }
    update?.let { release ->
        UpdateDialog(
            release,
            {
                // Dismissing persists the version. The second callback only closes the dialog, so
                // it can appear again when MainShell is composed anew.
                app.store.set("update_dismissed", release.versionCode.toString())
                update = null
            },
            { update = null },
        )
    }

    // "Was ist neu" nach einem App-Update; ohne bisherige Sitzung wird nur die
    // aktuelle Version gemerkt
    var whatsNew by remember { mutableStateOf<List<ChangelogEntry>?>(null) }
    // Evaluated once, on the first composition of MainShell.
    val hadSession = remember { app.store.get("refresh_token") != null }
    LaunchedEffect(Unit) {
        // No recorded version and no earlier session is treated as a fresh install: the current
        // version is stored and no dialog appears.
        if (app.store.get("last_seen_version") == null && !hadSession) {
            app.store.set("last_seen_version", appVersionCode.toString())
            return@LaunchedEffect
        }
        // A missing record with an earlier session counts as one version behind. Example: with
        // appVersionCode 20, seen becomes 19 and entries for 20 are shown.
        val seen = app.store.get("last_seen_version")?.toIntOrNull() ?: (appVersionCode - 1)
        if (seen < appVersionCode) {
            // If the changelog cannot be loaded, nothing is recorded, so the check runs again on
            // the next start.
            val entries = loadChangelog(app) ?: return@LaunchedEffect
            // The range is inclusive. Example: with seen 17 and appVersionCode 20, entries 18, 19
            // and 20 qualify.
            val fresh = entries.filter { it.versionCode in (seen + 1)..appVersionCode }
            if (fresh.isEmpty()) {
                app.store.set("last_seen_version", appVersionCode.toString())
            } else {
                whatsNew = fresh
            }
        }
    }
    whatsNew?.let { entries ->
        WhatsNewDialog(entries) {
            // The current version is recorded only when the dialog is closed.
            app.store.set("last_seen_version", appVersionCode.toString())
            whatsNew = null
        }
    }

    val entry = app.nav.currentEntry

    // Built as a lambda so the same tree can be drawn full screen in the player or inside
    // WebShell.
    val content: @Composable () -> Unit = {
        val showBack = !inPlayer && app.nav.depth > 1
        Column(Modifier.fillMaxSize()) {
            if (showBack) BackBar { app.nav.back() }
            if (!inPlayer && entry.screen.showsAdminTabs()) AdminTabs(app)
            if (!inPlayer && entry.screen.showsManageTabs()) ManageTabs(app)
            Box(Modifier.weight(1f).fillMaxWidth()) {
                // Each navigation entry gets its own saved state. The same screen pushed twice
                // keeps two separate states, which onRemove discards by the same id.
                holder.SaveableStateProvider(entry.id) {
                // Diese Screens halten ihren Stand live
                val screen = entry.screen
                // Only these screens receive true. Profile, Person, PersonLookup, Player and the
                // admin and request screens get false.
                val live = screen == Screen.Home ||
                    screen == Screen.Libraries ||
                    screen == Screen.Search ||
                    screen == Screen.Favorites ||
                    screen == Screen.Recommendations ||
                    screen is Screen.Library ||
                    screen is Screen.Movie ||
                    screen is Screen.Episode ||
                    screen is Screen.Series ||
                    screen is Screen.Season ||
                    screen is Screen.UserList ||
                    screen is Screen.People
                CompositionLocalProvider(
                    localScreenCache provides entry.cache,
                    localLiveReload provides live,
                ) {
                    // AdminHome and AdminLibraries both render AdminLibrariesScreen.
                    when (val s = entry.screen) {
                        // User-App
                        Screen.Home -> HomeScreen()
                        Screen.Libraries -> LibrariesScreen()
                        Screen.Search -> SearchScreen()
                        Screen.Profile -> ProfileScreen(onLoggedOut = onLoggedOut)
                        Screen.Favorites -> FavoritesScreen()
                        Screen.Recommendations -> RecommendationsScreen()
                        is Screen.Library -> LibraryScreen(s.id, s.name)
                        is Screen.Movie -> VideoDetailScreen(s.id)
                        is Screen.Episode -> VideoDetailScreen(s.id)
                        is Screen.Series -> SeriesScreen(s.id)
                        is Screen.Season -> SeasonScreen(s.seriesId, s.number)
                        is Screen.Player -> PlayerScreen(s)
                        is Screen.UserList -> UserListScreen(s.id)
                        is Screen.People -> PeopleScreen(s.type, s.name)
                        is Screen.Person -> PersonScreen(s.tmdbId)
                        is Screen.PersonLookup -> PersonLookupScreen(s.name, s.tvdbPersonId, s.seriesId)
                        // Admin-App
                        Screen.AdminHome -> AdminLibrariesScreen() // Start zeigt die Bibliotheken
                        Screen.AdminMailTemplates -> AdminMailTemplatesScreen()
                        Screen.AdminActivity -> AdminActivityScreen()
                        Screen.AdminLibraries -> AdminLibrariesScreen()
                        Screen.AdminSegments -> AdminSegmentsScreen()
                        is Screen.AdminMetaSeries -> AdminMetaSeriesScreen(s.id, s.title)
                        is Screen.AdminSegmentsSeries -> AdminSegmentsSeriesScreen(s.id, s.title)
                        Screen.AdminGenres -> AdminGenresScreen()
                        Screen.AdminUsers -> AdminUsersScreen()
                        Screen.AdminMail -> AdminMailScreen()
                        Screen.AdminSettings -> AdminSettingsScreen()
                        Screen.AdminRequestLimits -> AdminRequestLimitsScreen()
                        Screen.AdminMetadata -> AdminMetadataScreen()
                        is Screen.AdminVideo -> AdminVideoScreen(s.id, s.open)
                        is Screen.AdminSeries -> AdminSeriesScreen(s.id, s.open)
                        Screen.AdminBranding -> AdminBrandingScreen()
                        Screen.AdminTelegram -> AdminTelegramScreen()
                        // Anfragen
                        Screen.Requests -> RequestsHomeScreen()
                        is Screen.RequestList -> RequestGridScreen(s.title, s.key)
                        is Screen.RequestBrowse -> RequestGridScreen(
                            if (s.type == "series") "Serien" else "Filme", type = s.type,
                        )
                        is Screen.RequestDetail -> RequestDetailScreen(s.kind, s.tmdbId)
                        Screen.MyRequests -> MyRequestsScreen()
                        Screen.AllRequests -> AllRequestsScreen()
                        Screen.ManageRequests -> ManageRequestsScreen()
                        Screen.Changelog -> ChangelogScreen()
                        Screen.Suggestions -> SuggestionsScreen()
                    }
                }
            }
            }
        }
    }
    // The player is drawn without the shell and without inset padding.
    if (inPlayer) {
        // Vollbild: keine Schale
        content()
    } else {
        // Außerhalb des Desktops Systemleisten und Aussparungen freihalten
        val pad = if (layout.kind == DeviceKind.DESKTOP) {
            Modifier.fillMaxSize()
        } else {
            Modifier.fillMaxSize().safeDrawingPadding()
        }
        // On desktop no system-bar or cutout insets are applied. Other device kinds keep content
        // inside the safe drawing area.
        Box(pad) {
            WebShell(app, onLoggedOut) { content() }
        }
    }
}

/**
 * Zeigt die Zeilen aus dem Kanal nacheinander im Status an: zuerst eine Pause von step
 * Millisekunden, danach nach jeder Zeile erneut.
 */
private suspend fun anzeige(
    step: Long,
    zeilen: Channel<String>,
    status: MutableState<String>,
) {
    delay(step)
    // Each pass suspends until a line arrives or the channel is closed and drained. Example: with
    // three lines and step 600, the lines appear at 600, 1200 and 1800 ms, and the function
    // returns at 2400 ms.
    for (z in zeilen) {
        status.value = z
        delay(step)
    }
}
