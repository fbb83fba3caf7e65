package de.beltevia.media.ui

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import de.beltevia.media.AppState
import de.beltevia.media.Screen

/**
 * Die Admin-Bereichs-Reiter.
 */
private val ADMIN_TABS: List<Pair<String, Screen>> = listOf(
    "Aktivität" to Screen.AdminActivity,
    "Bibliotheken" to Screen.AdminHome,
    "Einstellungen" to Screen.AdminSettings,
    "Nutzer" to Screen.AdminUsers,
    "Metadaten" to Screen.AdminMetadata,
    "Intro & Abspann" to Screen.AdminSegments,
    "Branding" to Screen.AdminBranding,
    "Mails" to Screen.AdminMailTemplates,
)

/** Admin-Reiter, zu dem dieser Bildschirm gehört, oder null außerhalb des Admin-Bereichs. */
private fun Screen.adminTab(): Screen? = when (this) {
    // Sub-screens map to the tab that owns them, so that tab stays highlighted. Any screen not
    // listed yields null and shows no admin tabs.
    Screen.AdminActivity -> Screen.AdminActivity
    Screen.AdminHome, Screen.AdminLibraries, Screen.AdminGenres -> Screen.AdminHome
    Screen.AdminSettings -> Screen.AdminSettings
    Screen.AdminUsers, Screen.AdminMail -> Screen.AdminUsers
    Screen.AdminMetadata, is Screen.AdminVideo,
    is Screen.AdminSeries, is Screen.AdminMetaSeries -> Screen.AdminMetadata
    Screen.AdminSegments, is Screen.AdminSegmentsSeries -> Screen.AdminSegments
    Screen.AdminBranding -> Screen.AdminBranding
    Screen.AdminMailTemplates -> Screen.AdminMailTemplates
    else -> null
}

/** Mini-Reiter in "Bibliotheken": Bibliotheken und Genres. */
@Composable
fun LibrariesSubTabs(app: AppState, genres: Boolean) {
    // Going back to libraries restores AdminHome at depth 1 and AdminLibraries deeper. Both map to
    // the "Bibliotheken" tab.
    val pad = LocalLayout.current.sidePadding
    Row(
        Modifier.padding(horizontal = pad, vertical = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Der Wechsel ersetzt den aktuellen Eintrag, statt ihn zu stapeln.
        FilterChip(
            selected = !genres,
            onClick = {
                if (genres) app.nav.replace(
                    if (app.nav.depth == 1) Screen.AdminHome else Screen.AdminLibraries,
                )
            },
            label = { Text("Bibliotheken") },
        )
        FilterChip(
            selected = genres,
            onClick = {
                if (!genres) app.nav.replace(Screen.AdminGenres)
            },
            label = { Text("Genres") },
        )
    }
}

/**
 * Ist dieser Bildschirm eine Unteransicht des Admin-Bereichs?
 */
fun Screen.showsAdminTabs(): Boolean = adminTab() != null

/**
 * Wechselt in den Admin-Reiter, räumt dessen Verlauf bis zur Wurzel ab und
 * öffnet darauf [s], sofern das nicht die Wurzel selbst ist.
 */
fun AppState.openAdmin(s: Screen) {
    nav.tab(Screen.AdminHome)
    // The tab switch may not take effect. Stop then, so the unwinding below never pops or pushes
    // on another tab's history.
    if (nav.activeTab != Screen.AdminHome) return
    // Unwind to depth 1, the admin root. Together with the push, the history is then either just
    // the root or root followed by s.
    while (nav.depth > 1) nav.back()
    if (s != Screen.AdminHome) nav.push(s)
}

@Composable
fun AdminTabs(app: AppState) {
    val pad = LocalLayout.current.sidePadding
    // Der Reiter der aktuellen Unteransicht ist hervorgehoben. Ein Klick darauf tut
    // nur dann etwas, wenn gerade eine Unterseite statt des Reiters selbst offen ist.
    val active = app.nav.current.adminTab()
    // Mehr Reiter als sichtbare Breite -> horizontal scrollbar statt abgeschnitten.
    Row(
        Modifier.fillMaxWidth()
            .horizontalScroll(rememberScrollState())
            .padding(horizontal = pad, vertical = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.Top,
    ) {
        ADMIN_TABS.forEach { (label, screen) ->
            FilterChip(
                selected = active == screen,
                onClick = {
                    if (active != screen || app.nav.current != screen) app.openAdmin(screen)
                },
                // Beschriftung bleibt einzeilig.
                label = { Text(label, softWrap = false, maxLines = 1) },
            )
        }
    }
}

private val MANAGE_TABS: List<Pair<String, Screen>> = listOf(
    "Anfragen" to Screen.ManageRequests,
    "Grenzen & Statistik" to Screen.AdminRequestLimits,
    "Telegram-Vorlagen" to Screen.AdminTelegram,
)

/** Wie AdminTabs: der aktuelle Reiter wird hervorgehoben; ein Klick
 *  auf den aktiven Reiter tut nichts. */
@Composable
fun ManageTabs(app: AppState) {
    val pad = LocalLayout.current.sidePadding
    // Read once per composition. onClick compares against this value.
    val current = app.nav.current
    Row(
        Modifier.fillMaxWidth()
            .horizontalScroll(rememberScrollState())
            .padding(horizontal = pad, vertical = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Unlike AdminTabs, switching replaces the current entry, so moving between these tabs
        // never lengthens the history.
        MANAGE_TABS.forEach { (label, screen) ->
            FilterChip(
                selected = current == screen,
                onClick = { if (current != screen) app.nav.replace(screen) },
                // Beschriftung bleibt einzeilig.
                label = { Text(label, softWrap = false, maxLines = 1) },
            )
        }
    }
}

/**
 * Compares by equality with the listed screens only. Every other screen gives false.
 */
fun Screen.showsManageTabs(): Boolean = this in MANAGE_TABS.map { it.second }
