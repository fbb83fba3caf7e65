/*
 * Builds the profile screen and the sections it switches between: account, password, appearance,
 * playback preferences, library order and app information. ProfileScreen reads the shared AppState
 * and layout from composition locals and shows one section at a time, chosen by a saveable tab
 * key. Preference switches change local state at once, persist through AppState in a coroutine,
 * and restore the old value on failure. The library section loads the list from the server, sends
 * a new order as a PUT to the preferences endpoint, then reloads the libraries and mirrors the
 * result into AppState. The update check writes its status text and any found release into states
 * that ProfileScreen renders as text and a dialog.
 */
package de.beltevia.media.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import de.beltevia.media.AppState
import de.beltevia.media.DeviceKind
import de.beltevia.media.Screen
import de.beltevia.media.api.ApiException
import de.beltevia.media.api.AppRelease
import de.beltevia.media.api.Library
import de.beltevia.media.api.Me
import de.beltevia.media.api.PreferencesIn
import de.beltevia.media.appVersionCode
import de.beltevia.media.appVersionName
import de.beltevia.media.deviceCaps
import de.beltevia.media.platformName
import de.beltevia.media.textMuted
import de.beltevia.media.updateManifest
import io.ktor.client.call.body
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import io.ktor.http.content.NullBody
import io.ktor.http.content.OutgoingContent
import io.ktor.http.isSuccess
import io.ktor.util.reflect.TypeInfo
import io.ktor.utils.io.InternalAPI
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlin.reflect.typeOf

// ── Hauptscreen ─────────────────────────────────────────────────────────────

// Profile page with tabs for account, password, appearance, playback, libraries and app info.
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun ProfileScreen(onLoggedOut: () -> Unit) {
    val app = LocalApp.current
    val layout = LocalLayout.current
    val scope = rememberCoroutineScope()
    // Local mirror of app.directPlay, read once when the screen is first composed; the switch
    // below reads this state and writes both copies.
    val direct = remember { mutableStateOf(app.directPlay) }
    // Device capabilities are computed once per composition and reused by the codec summary in the
    // playback tab.
    val caps = remember { deviceCaps() }
    // The width cap of 700.dp is applied after the side padding, so on wide layouts the content
    // keeps a readable column width and the whole page scrolls vertically.
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(layout.sidePadding).widthIn(max = 700.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        Text("Profil", style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
        // With no logged-in user the email line is empty; the password notice below prints only
        // the first ten characters of the deadline, which for an ISO-8601 timestamp is the
        // year-month-day part.
        Text(app.me?.email ?: "", style = MaterialTheme.typography.titleMedium)

        // Reminder when a password change is due
        app.me?.passwordChangeDeadline?.let { deadline ->
            Text(
                "Bitte ändere dein Passwort bis ${deadline.take(10)} (Profil → Sicherheit).",
                color = MaterialTheme.colorScheme.error,
            )
        }
        // The admin entry shows only when isAdmin is exactly true; a null user or flag hides it.
        if (app.me?.isAdmin == true) {
            Button({ app.nav.push(Screen.AdminHome) }, Modifier.fillMaxWidth()) { Text("Verwaltung") }
        }
        NOutlinedButton(
            { app.nav.push(Screen.Suggestions) },
            Modifier.fillMaxWidth(),
        ) { Text("🔮 Vorschläge – Was passt heute?") }

        // Sections as tabs
        var tab by rememberSaveable { mutableStateOf("konto") }
        // The tab key lives in rememberSaveable, so the chosen section survives recreation such as
        // a rotation; its initial value is "konto".
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // Each pair maps a tab key, compared against tab in the if-blocks below, to its chip
            // label; a key with no matching block would show an empty section.
            listOf(
                "konto" to "👤 Konto",
                "passwort" to "🔑 Passwort",
                "darstellung" to "🎨 Darstellung",
                "wiedergabe" to "🎬 Wiedergabe",
                "bibliotheken" to "📚 Bibliotheken",
                "app" to "ℹ App",
            ).forEach { (key, label) ->
                FilterChip(
                    tab == key,
                    { tab = key },
                    label = { Text(label) },
                    leadingIcon = null,
                )
            }
        }
        HorizontalDivider()

        // Account: display name and account switching
        if (tab == "konto") {
            DisplayNameRow(app.me?.displayName)
            HorizontalDivider()
            AccountSwitchSection(onLoggedOut)
        }

        // Password and recovery codes
        if (tab == "passwort") {
            ChangePasswordSection(onLoggedOut)
            HorizontalDivider()
            RecoveryCodesSection()
        }

        // Appearance
        if (tab == "darstellung") ThemeSection()

        // Playback: direct play, detected codecs, quality and subtitle preferences
        if (tab == "wiedergabe") { Text("Wiedergabe", fontWeight = FontWeight.Bold)
            // The text column takes all remaining width through weight(1f), which keeps the switch
            // pinned to the right edge.
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Text("Direkt abspielen, wenn möglich")
                    Text(
                        "Das Gerät spielt Dateien selbst ab, statt sie vom Server umwandeln zu lassen (besseres Bild, weniger Last). Bei Problemen ausschalten.",
                        color = textMuted, style = MaterialTheme.typography.bodySmall,
                    )
                }
                // Writing direct.value alongside app.directPlay makes the switch redraw from local
                // state; the AppState value is the one other code reads.
                Switch(direct.value, {
                    direct.value = it
                    app.directPlay = it
                })
            }
            // Codec names are sorted so the summary keeps a stable order; "(auch 10 Bit)" is
            // appended only when tenBit is set.
            Text(
                "Kann direkt: Bild ${caps.videoCodecs.sorted().joinToString(", ")}" +
                    (if (caps.tenBit) " (auch 10 Bit)" else "") +
                    "; Ton ${caps.audioCodecs.sorted().joinToString(", ")}",
                color = textMuted, style = MaterialTheme.typography.bodySmall,
            )
            // Subtitle preference values map as follows: "off" shows "aus", "lang:de" passes "de"
            // to languageName, and anything else is shown as automatic forced subtitles.
            Text(
                "Qualität: ${if (app.qualityPref == "auto") "Auto" else app.qualityPref} · " +
                    "Untertitel: ${
                        when {
                            app.subtitlePref == "off" -> "aus"
                            app.subtitlePref.startsWith("lang:") ->
                                languageName(app.subtitlePref.removePrefix("lang:"))
                            else -> "automatisch (erzwungene)"
                        }
                    } – im Player änderbar, wird gemerkt.",
                color = textMuted, style = MaterialTheme.typography.bodySmall,
            )

            // Random playback: skip watched titles, stored as preference
            HorizontalDivider()
            Text("🎲 Zufallswiedergabe", fontWeight = FontWeight.Bold)
            // Seeded from app.skipWatched when the playback tab is first composed; after that the
            // local value leads and is rolled back if saving fails.
            var skipWatched by remember { mutableStateOf(app.skipWatched) }
            // Shared by both preference switches; any error is shown once, below the
            // random-playback row, and each new toggle clears it.
            var prefError by remember { mutableStateOf<String?>(null) }
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Text("Gesehenes überspringen")
                    Text(
                        "Zufallsfilme nur aus Filmen, die du noch nicht gesehen hast. Beim Start lässt sich das jedes Mal umschalten.",
                        color = textMuted, style = MaterialTheme.typography.bodySmall,
                    )
                }
                Switch(
                    skipWatched,
                    {
                        // The old value is captured before the optimistic update so the catch
                        // block can put the switch back where it was.
                        val previous = skipWatched
                        skipWatched = it
                        prefError = null
                        scope.launch {
                            try {
                                app.setSkipWatched(it)
                            // CancellationException is rethrown so that leaving the screen cancels the
                            // write without flipping the switch back or showing an error.
                            } catch (c: CancellationException) { throw c
                            } catch (e: Exception) {
                                // The rollback and message apply only to real failures;
                                // cancellation is rethrown above and leaves the switch as the user
                                // set it.
                                skipWatched = previous
                                prefError = e.message ?: "Speichern fehlgeschlagen"
                            }
                        }
                    },
                )
            }
            // Both switches report into this single line, so an intro-setting error also appears
            // here, above the intro section.
            prefError?.let { Text(it, color = MaterialTheme.colorScheme.error) }

            // Intro & credits: skip intros automatically
            HorizontalDivider()
            Text("⏭ Intro & Abspann", fontWeight = FontWeight.Bold)
            // Same optimistic pattern as skip-watched: flip locally, persist via app.setSkipIntro,
            // restore the previous value on an exception.
            var skipIntro by remember { mutableStateOf(app.skipIntro) }
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Text("Intros automatisch überspringen")
                    Text(
                        "Sonst zeigt der Player während des Intros „Intro überspringen“. Ab dem Abspann kommt „Nächste Folge“.",
                        color = textMuted, style = MaterialTheme.typography.bodySmall,
                    )
                }
                Switch(
                    skipIntro,
                    {
                        val previous = skipIntro
                        skipIntro = it
                        // Clearing prefError here also removes a message left by the other switch.
                        prefError = null
                        scope.launch {
                            try {
                                app.setSkipIntro(it)
                            } catch (c: CancellationException) { throw c
                            } catch (e: Exception) {
                                skipIntro = previous
                                prefError = e.message ?: "Speichern fehlgeschlagen"
                            }
                        }
                    },
                )
            }
        }
        // Library order
        if (tab == "bibliotheken") LibraryOrderSection()

        // About: version, server, updates
        if (tab == "app") { Text("Über die App", fontWeight = FontWeight.Bold)
            // The when has no else branch, so every DeviceKind value needs a case here for this to
            // compile.
            val kind = when (layout.kind) {
                DeviceKind.PHONE -> "Smartphone"; DeviceKind.TABLET -> "Tablet"; DeviceKind.DESKTOP -> "Computer"
            }
            Text(
                "Beltevia Media $appVersionName (Build $appVersionCode) · $platformName · erkannt als $kind",
                color = textMuted,
            )
            Text("Server: ${app.api.baseUrl}", color = textMuted)
            // The state holders themselves are kept so checkForUpdate can write into them from its
            // coroutine; the delegated vals only read or set them here.
            val updateState = remember { mutableStateOf<String?>(null) }
            val updateText by updateState
            val foundState = remember { mutableStateOf<AppRelease?>(null) }
            var found by foundState
            // Dismiss and confirm both just clear found, which closes the dialog.
            found?.let { f -> UpdateDialog(f, { found = null }, { found = null }) }
            // Without an update manifest no check button is offered, only the store notice.
            if (updateManifest == null) {
                Text("Updates kommen über den Microsoft Store.", color = textMuted)
            } else {
                NOutlinedButton(
                    {
                        scope.launch {
                            // A release is offered only when its versionCode is greater than
                            // appVersionCode (AppState.checkUpdate); otherwise found stays null.
                            checkForUpdate(app, updateState, foundState)
                        }
                    },
                ) { Text("🔄 Nach Updates suchen") }
            }
            // Shows the current status from checkForUpdate, such as the searching or up-to-date
            // text, once a check has started.
            updateText?.let { Text(it, color = textMuted) }
            // Release notes are always reachable, even when up to date
            NOutlinedButton({ app.nav.push(Screen.Changelog) }) { Text("Was ist neu?") }
        }
    }
}

/** Passwort ändern (mit TOTP-Code, falls eingerichtet); danach wird abgemeldet. */
@Composable
private fun ChangePasswordSection(onLoggedOut: () -> Unit) {
    // All fields are plain remember state, so typed passwords are dropped when the section leaves
    // composition.
    val app = LocalApp.current
    val scope = rememberCoroutineScope()
    val current = remember { mutableStateOf("") }
    val code = remember { mutableStateOf("") }
    val next = remember { mutableStateOf("") }
    val errorMessage = remember { mutableStateOf<String?>(null) }
    val busy = remember { mutableStateOf(false) }
    Text("Passwort ändern", fontWeight = FontWeight.Bold)
    PasswordField(current.value, { current.value = it }, "Aktuelles Passwort")
    // Input is reduced to digits and capped at six, so pasting "12a34567" yields "123456".
    OutlinedTextField(
        code.value, { code.value = it.filter(Char::isDigit).take(6) },
        label = { Text("TOTP-Code (falls eingerichtet)") }, singleLine = true, modifier = Modifier.fillMaxWidth(),
    )
    PasswordField(next.value, { next.value = it }, "Neues Passwort")
    Button(
        {
            // busy is set before the coroutine starts, which disables the button until the submit
            // code changes it; errorMessage is cleared so a stale error does not stay on screen.
            busy.value = true
            errorMessage.value = null
            // The MutableState holders are passed rather than their values, so
            // ChangePasswordSubmit can update the fields, error and busy flag shown here.
            scope.launch { ChangePasswordSubmit(app, onLoggedOut, current, code, next, errorMessage, busy).run() }
        },
        enabled = !busy.value && current.value.isNotEmpty() && next.value.isNotEmpty(),
    ) { Text("Neues Passwort speichern") }
    errorMessage.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
}

/**
 * Lists the libraries with up and down buttons and a reset button; each action hands a complete
 * list of library ids to libraryOrderSectionSave, which persists it and then reloads the list from
 * the server.
 */
@Composable private fun LibraryOrderSection() {
  val app = LocalApp.current
  val scope = rememberCoroutineScope()
  // Starts from the cached app.libraries so something shows before the fresh fetch finishes.
  val libs = remember { mutableStateOf<List<Library>>(app.libraries) }
  val busy = remember { mutableStateOf(false) }
  val error = remember { mutableStateOf<String?>(null) }
  // Frische Liste direkt vom Server.
  LaunchedEffect(Unit) {
    // A failed fetch is swallowed by runCatching, leaving the cached list in place and no error
    // shown; a success replaces both the local and the shared list.
    runCatching {
      app.api.get<List<Library>>("/api/libraries")
    }.onSuccess {
      list -> libs.value = list
      app.libraries = list
    }
  }
  Text(text = "\uD83D\uDCDA Bibliotheken", fontWeight = FontWeight.Bold)
  Text(
    text = "Reihenfolge in der Leiste und auf \u201eFür dich\u201c. \u201eFür dich\u201c steht immer oben.",
    color = textMuted,
    style = MaterialTheme.typography.bodySmall
  )
  // The index i drives the swaps below: with [A, B, C], pressing ▲ on i = 2 sends the ids in order
  // A, C, B.
  libs.value.forEachIndexed { i, lib ->
    Row(verticalAlignment = Alignment.CenterVertically) {
      Column(modifier = Modifier.weight(1f)) {
        Text(text = lib.name)
        Text(
          text = if (lib.mediaType == "series") "Serien" else "Filme",
          color = textMuted,
          style = MaterialTheme.typography.bodySmall
        )
      }
      // Enabled only for i > 0, so the swap with i - 1 never leaves the list bounds; no optimistic
      // list is passed, so the rows only move once the reloaded list arrives.
      IconButton(
        onClick =
        {
          libraryOrderSectionSave(
            scope = scope,
            busy = busy,
            error = error,
            libs = libs,
            app = app,
            order = libs.value.toMutableList().also { java.util.Collections.swap(it, i, i - 1) }.map
            {
              it.id
            },
            optimisticList = null
          )
        },
        enabled = !busy.value && i > 0
      )
      {
        Text(text = "▲")
      }
      // Enabled only below the last index, so swapping with i + 1 stays in range.
      IconButton(
        onClick =
        {
          libraryOrderSectionSave(
            scope = scope,
            busy = busy,
            error = error,
            libs = libs,
            app = app,
            order = libs.value.toMutableList().also { java.util.Collections.swap(it, i, i + 1) }.map
            {
              it.id
            },
            optimisticList = null
          )
        },
        enabled = !busy.value && i < libs.value.size -
          1
      )
      {
        Text(text = "▼")
      }
    }
  }
  // Captured once per composition; the reset button is enabled only while the user has a stored
  // custom order.
  val me = app.me
  // Sending an empty order list removes the stored custom order instead of saving a new one.
  NOutlinedButton(
    onClick =
    {
      libraryOrderSectionSave(
        scope = scope,
        busy = busy,
        error = error,
        libs = libs,
        app = app,
        order = emptyList<String>(),
        optimisticList = null
      )
    },
    enabled = !busy.value &&
      !(me?.libraryOrder.isNullOrEmpty())
  )
  {
    Text(text = "Reihenfolge-Abo zurücksetzen")
  }
  error.value?.let {
    Text(
      text = it,
      color = MaterialTheme.colorScheme.error
    )
  }
}

// Saves the library order: applies the optimistic list right away, stores the new order in the
// user preferences, reloads the libraries and reports any error.
private fun libraryOrderSectionSave(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    libs: MutableState<List<Library>>,
    app: AppState,
    order: List<String>,
    optimisticList: List<Library>?,
) {
    // busy disables every reorder and reset button until the finally block runs, so only one save
    // runs at a time from this section.
    busy.value = true
    error.value = null
    // With a non-null optimisticList the rows move before the server answers; the callers in
    // LibraryOrderSection pass null.
    if (optimisticList != null) {
        libs.value = optimisticList
    }
    scope.launch {
        try {
            // The order is wrapped in PreferencesIn and LibraryOrderPreferencesBody, which sets
            // the JSON content type and the body type for serialization.
            val meResp =
                app.api.send(HttpMethod.Put, "/api/auth/me/preferences", LibraryOrderPreferencesBody(PreferencesIn(libraryOrder = order)))
            // Any non-2xx status becomes an ApiException carrying the status code and the server's
            // error text, which ends in the catch below.
            if (!meResp.status.isSuccess()) throw ApiException(meResp.status.value, app.api.errorText(meResp))
            // The returned Me replaces app.me right away, so the reset button's enabled state
            // follows the saved order even if the library reload below fails.
            app.me = meResp.body<Me>()
            // The list is fetched again after the preference write so the order shown is the one
            // the server now applies.
            val libsResp = app.api.send(HttpMethod.Get, "/api/libraries") { }
            if (!libsResp.status.isSuccess()) throw ApiException(libsResp.status.value, app.api.errorText(libsResp))
            val freshLibs = libsResp.body<List<Library>>()
            libs.value = freshLibs
            app.libraries = freshLibs
            // Incremented only after both requests succeed and the new list is stored.
            app.refreshTick++
        } catch (e: Exception) {
            // Any exception from either request or from decoding lands here; the list keeps
            // whatever it held before this call.
            error.value = e.message ?: "Konnte nicht gespeichert werden."
        } finally {
            // Runs on success and failure alike, so the buttons are re-enabled after every
            // attempt.
            busy.value = false
        }
    }
}

// Library-order helpers for the LibraryOrderSection composable: moving a
// library up or down in the list and handing the new order to the save step.

/**
 * Moves the library at [i] to position [j] and saves the new order.
 * Does nothing while a save is busy or when [j] is out of range.
 */
private fun moveLibrary(busy: MutableState<Boolean>,
                        libs: MutableState<List<Library>>,
                        scope: CoroutineScope,
                        error: MutableState<String?>,
                        app: AppState,
                        i: Int,
                        j: Int) {
    if (libraryOrderSectionBusy(busy)) return
    if (j < 0 || j >= libraryOrderSectionLibs(libs).size) return
    val reordered = libraryOrderSectionLibs(libs).toMutableList().apply {
        val moved = removeAt(i)
        add(j, moved)
    }
    libraryOrderSectionSave(scope, busy, error, libs, app, reordered.map { it.id }, reordered)
}

private fun moveLibraryUp(i: Int, busy: MutableState<Boolean>,
                          libs: MutableState<List<Library>>,
                          scope: CoroutineScope,
                          error: MutableState<String?>,
                          app: AppState) = moveLibrary(busy, libs, scope, error, app, i, i - 1)

private fun moveLibraryDown(i: Int, busy: MutableState<Boolean>,
                            libs: MutableState<List<Library>>,
                            scope: CoroutineScope,
                            error: MutableState<String?>,
                            app: AppState) = moveLibrary(busy, libs, scope, error, app, i, i + 1)

private fun libraryOrderSectionBusy(busy: MutableState<Boolean>): Boolean = busy.value

private fun libraryOrderSectionLibs(libs: MutableState<List<Library>>): List<Library> = libs.value

/**
 * A request-configuration lambda: the send call above invokes it on the builder to attach the
 * body.
 */
private class LibraryOrderPreferencesBody(private val body: Any?) : (HttpRequestBuilder) -> Unit {
    @OptIn(InternalAPI::class)
    override fun invoke(request: HttpRequestBuilder) {
        // JSON is set in every branch, including the null case.
        request.contentType(ContentType.Application.Json)
        when(body) {
            // A null body is sent as NullBody but still typed as PreferencesIn.
            null -> {
                request.body = NullBody
                request.bodyType = TypeInfo(
                    type = PreferencesIn::class,
                    kotlinType = try { typeOf<PreferencesIn>() } catch (_: Throwable) { null },
                )
            }
            is OutgoingContent -> {
                // Ready-made OutgoingContent is sent as is; a null bodyType means no serializer is
                // involved.
                request.body = body
                request.bodyType = null
            }
            else -> {
                // Any other object is typed as PreferencesIn so content negotiation serializes it;
                // if typeOf throws, kotlinType is null and only the class is recorded.
                request.body = body
                request.bodyType = TypeInfo(
                    type = PreferencesIn::class,
                    kotlinType = try { typeOf<PreferencesIn>() } catch (_: Throwable) { null },
                )
            }
        }
    }
}

/**
 * Reports progress and result through the two states owned by ProfileScreen, which renders the
 * text and shows UpdateDialog when found is set.
 */
private suspend fun checkForUpdate(
    app: AppState,
    updateText: MutableState<String?>,
    found: MutableState<AppRelease?>,
) {
    // The searching text is shown before the suspending check, so it stays visible while
    // app.checkUpdate runs.
    updateText.value = "Suche …"
    val rel = app.checkUpdate()
    updateText.value = if (rel == null) "Die App ist aktuell." else "Version ${rel.versionName} verfügbar."
    // found is set after the status text; a null result keeps the dialog closed, and a release
    // opens it.
    found.value = rel
}
