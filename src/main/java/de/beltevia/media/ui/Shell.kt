/*
 * Builds the app's frame: a splash with logo and status line, a back row, the update prompt, and
 * the main shell. The shell combines a modal navigation drawer and a header row of tabs with an
 * account menu, and places the screen content below them. Navigation goes through app.nav: drawer
 * entries and tab buttons push or switch screens, and the current screen and active tab read from
 * it decide which entries are highlighted. Opening and closing the drawer and logging out run in
 * coroutine scopes remembered by the composition.
 */
package de.beltevia.media.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.AccountCircle
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DrawerValue
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalDrawerSheet
import androidx.compose.material3.ModalNavigationDrawer
import androidx.compose.material3.NavigationDrawerItem
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberDrawerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import de.beltevia.media.AppState
import de.beltevia.media.Background
import de.beltevia.media.Screen
import de.beltevia.media.Surface
import de.beltevia.media.TABS
import de.beltevia.media.textMuted
import de.beltevia.media.accent
import de.beltevia.media.api.AppRelease
import de.beltevia.media.openExternalUrl
import jalvalix.composeapp.generated.resources.Res
import jalvalix.composeapp.generated.resources.splash_logo
import kotlinx.coroutines.launch
import org.jetbrains.compose.resources.painterResource

/** Startbildschirm: Logo und die aktuelle Statuszeile. */
@Composable
fun SplashScreen(status: String) {
    // The logo and status are centred both ways on the full-screen background.
    Column(
        Modifier.fillMaxSize().background(Background),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Image(painterResource(Res.drawable.splash_logo), "Beltevia Media", Modifier.size(160.dp))
        Spacer(Modifier.height(24.dp))
        Text(status, color = textMuted)
    }
}

/** Zeile mit Zurück-Pfeil über Unterseiten eines Tabs. */
@Composable
fun BackBar(onBack: () -> Unit) {
    // The row only reports the tap through onBack and does not navigate by itself.
    Row(Modifier.fillMaxWidth().padding(horizontal = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Zurück") }
        Text("Zurück", color = textMuted)
    }
}

/** Hinweis auf eine neuere App-Version aus dem Update-Manifest. */
@Composable
fun UpdateDialog(release: AppRelease, onDismissForever: () -> Unit, onLater: () -> Unit) {
    // The API resolves release.apk into a URL. When url returns null, no link opens, but onLater
    // still runs.
    val api = LocalApp.current.api
    // Tapping outside or going back counts as "later", never as skipping this version.
    AlertDialog(
        onDismissRequest = onLater,
        title = { Text("Version ${release.versionName} verfügbar") },
        text = { Text(release.notes ?: "Eine neue Version von Beltevia Media steht bereit.") },
        confirmButton = {
            TextButton(onClick = {
                api.url(release.apk)?.let(::openExternalUrl)
                onLater()
            }) { Text("Herunterladen") }
        },
        dismissButton = {
            Row {
                // Only this button reports the permanent skip.
                TextButton(onClick = onDismissForever) { Text("Diese Version überspringen") }
                TextButton(onClick = onLater) { Text("Später") }
            }
        },
    )
}

/**
 * Die Schale der App: Kopfzeile mit Menü, den Tabs und dem Konto-Knopf, darunter der Inhalt;
 * das Menü (Drawer) führt zu den Seiten, die kein Tab erreicht.
 */
@Composable
fun WebShell(app: AppState, onLoggedOut: () -> Unit, content: @Composable () -> Unit) {
    // The drawer state is hoisted here so that the header button and each drawer entry can open or
    // close the same drawer.
    val drawer = rememberDrawerState(DrawerValue.Closed)
    val scope = rememberCoroutineScope()
    // current is read once per composition; open and the selected flags all compare against this
    // value.
    val current = app.nav.current
    // open closes the drawer without waiting and pushes only a different screen, so choosing the
    // page already shown, for example Favorites while on Favorites, just closes the drawer.
    fun open(s: Screen) {
        scope.launch { drawer.close() }
        if (current != s) app.nav.push(s)
    }
    ModalNavigationDrawer(
        drawerState = drawer,
        drawerContent = {
            ModalDrawerSheet(drawerContainerColor = Surface) {
                Text("Beltevia Media", Modifier.padding(20.dp), fontWeight = FontWeight.Bold)
                listOf(
                    "Favoriten" to Screen.Favorites,
                    "Empfehlungen" to Screen.Recommendations,
                    "Vorschläge" to Screen.Suggestions,
                    "Was ist neu" to Screen.Changelog,
                ).forEach { (label, screen) ->
                    NavigationDrawerItem(label = { Text(label) }, selected = current == screen, onClick = { open(screen) })
                }
                // The admin entries appear only when me is loaded and isAdmin is true; a null me
                // hides them.
                if (app.me?.isAdmin == true) {
                    HorizontalDivider(Modifier.padding(vertical = 8.dp))
                    // Unlike the other entries, this one bypasses open, so it calls openAdmin even
                    // when an admin screen is already shown.
                    NavigationDrawerItem(
                        label = { Text("Verwaltung") },
                        selected = current.showsAdminTabs(),
                        onClick = { scope.launch { drawer.close() }; app.openAdmin(Screen.AdminHome) },
                    )
                    NavigationDrawerItem(
                        label = { Text("Anfragen verwalten") },
                        selected = current.showsManageTabs(),
                        onClick = { open(Screen.ManageRequests) },
                    )
                }
                HorizontalDivider(Modifier.padding(vertical = 8.dp))
                // Both calls run in one coroutine, so logout starts only after the suspending
                // close of the drawer has finished.
                NavigationDrawerItem(
                    label = { Text("Abmelden") },
                    selected = false,
                    onClick = { scope.launch { drawer.close(); accountLinksLogout(app, onLoggedOut) } },
                )
            }
        },
    ) {
        Column(Modifier.fillMaxSize()) {
            Row(
                Modifier.fillMaxWidth().background(Surface).padding(horizontal = 8.dp, vertical = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // openDrawer is launched in the remembered scope because drawer animations need a
                // coroutine.
                IconButton(onClick = { scope.launch { openDrawer(drawer) } }) { Icon(Icons.Filled.Menu, "Menü") }
                // A tab counts as active when activeTab matches its screen; it then gets the
                // accent icon and the onBackground text colour, and all other tabs stay muted.
                TABS.forEach { tab ->
                    val active = app.nav.activeTab == tab.screen
                    TextButton(onClick = { app.nav.tab(tab.screen) }) {
                        Icon(tab.icon, null, tint = if (active) accent else textMuted)
                        Spacer(Modifier.width(6.dp))
                        Text(tab.label, color = if (active) MaterialTheme.colorScheme.onBackground else textMuted)
                    }
                }
                // The weighted spacer takes all leftover width, pushing the account button to the
                // right end.
                Spacer(Modifier.weight(1f))
                AccountButton(app, onLoggedOut)
            }
            // The content box takes the full height left below the header row.
            Box(Modifier.weight(1f).fillMaxWidth()) { content() }
        }
    }
}

/**
 * Keeps its own open flag and coroutine scope, so the dropdown state lives only inside this
 * button.
 */
@Composable
private fun AccountButton(app: AppState, onLoggedOut: () -> Unit) {
    val scope = rememberCoroutineScope()
    var open by remember { mutableStateOf(false) }
    Box {
        TextButton(onClick = { open = true }) {
            Icon(Icons.Filled.AccountCircle, null, tint = accent)
            Spacer(Modifier.width(6.dp))
            // The label falls back from displayName to email to the fixed text when me or those
            // fields are null.
            Text(app.me?.displayName ?: app.me?.email ?: "Konto", color = textMuted)
        }
        DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
            // Each entry resets open first, so the menu closes before the action starts.
            DropdownMenuItem(text = { Text("Profil") }, onClick = { open = false; app.nav.tab(Screen.Profile) })
            // Logout is launched in this button's scope after the menu has closed.
            DropdownMenuItem(text = { Text("Abmelden") }, onClick = {
                open = false
                scope.launch { accountButtonLogout(app, onLoggedOut) }
            })
        }
    }
}
