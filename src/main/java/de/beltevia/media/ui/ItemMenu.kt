/*
 * Builds the long-press context menu for media tiles and list rows, and the wrapper that attaches
 * it to an element. WithItemMenu holds the open flag, gives its content a click modifier from
 * menuClickable, and composes ItemMenu only while the flag is set. ItemMenu decides which entries
 * to show from the target's kind, its nullable flags and whether the current user is an admin.
 * Each entry either dismisses and pushes a Screen on app.nav, or dismisses and launches a suspend
 * helper in the scope it was given. Two local states replace the normal entries: a note view and a
 * list-picker submenu.
 */
package de.beltevia.media.ui

import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import de.beltevia.media.Screen
import de.beltevia.media.api.UserList
import de.beltevia.media.textMuted

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Tippen löst [onClick] aus; mit [onMenu] öffnen langes Drücken und der Zeiger-Handler das Menü. */
fun Modifier.menuClickable(
    onClick: () -> Unit,
    onMenu: (() -> Unit)?,
): Modifier = if (onMenu == null) {
    // Without a menu callback there is no long-click handler and no pointer handler, only the
    // plain tap.
    combinedClickable(onClick = onClick)
} else {
    // Keyed on onMenu, so the pointer block restarts whenever a different callback instance is
    // passed in.
    pointerInput(onMenu) {
        awaitPointerEventScope { awaitSecondaryPress(onMenu) }
    }.combinedClickable(onClick = onClick, onLongClick = onMenu)
}

/**
 * Wickelt ein Kachel-/Listen-Element so, dass ein Tippen [onClick] auslöst und LANGES DRÜCKEN
 * das [ItemMenu] aufklappt, sofern ein [target] vorhanden ist.
 */
@Composable
fun WithItemMenu(
    target: MenuTarget?,
    onClick: () -> Unit,
    onRemoveContinue: (() -> Unit)? = null,
    content: @Composable (Modifier) -> Unit,
) {
    // Remembered, so the open flag survives recomposition of the wrapped element.
    var open by remember { mutableStateOf(false) }
    // The menu's actions run in the card's scope: closing the menu must not cancel them.
    val scope = rememberCoroutineScope()
    // A null target yields a null callback, which selects the plain-tap branch of menuClickable.
    val onMenu: (() -> Unit)? = target?.let { { open = true } }
    Box(contentAlignment = Alignment.TopStart) {
        // The content must apply this modifier to its own root, or neither taps nor long presses
        // reach the handlers.
        content(Modifier.menuClickable(onClick, onMenu))
        // The menu leaves the composition as soon as it closes, so its remembered state (loaded
        // lists, note, submenu flag) starts fresh on the next open.
        if (target != null && open) {
            ItemMenu(target, { open = false }, onRemoveContinue, scope)
        }
    }
}

/**
 * Kontextmenü für Film/Serie/Staffel/Episode.
 */
@Composable
fun ItemMenu(
    target: MenuTarget,
    onDismiss: () -> Unit,
    onRemoveContinue: (() -> Unit)? = null,
    scope: CoroutineScope = rememberCoroutineScope(),
) {
    val app = LocalApp.current
    // A missing current user counts as not admin.
    val isAdmin = app.me?.isAdmin == true
    val isVideo = target.kind == "movie" || target.kind == "episode"

    // Untermenü für „Zu meiner Liste“
    var lists by remember { mutableStateOf<List<UserList>?>(null) }
    var showLists by remember { mutableStateOf(false) }
    // Kept as a State object rather than only a delegate, so addItemToList can receive it and
    // write the note that this composable reads through the delegate below.
    val noteState = remember { mutableStateOf<String?>(null) }
    var note by noteState

    // Any kind other than movie, series or episode needs both seriesId and seasonNumber. For
    // example, "season" with seriesId "s1" and seasonNumber 2 gives Screen.Season("s1", 2);
    // missing either hides "Öffnen".
    val openScreen: Screen? = when (target.kind) {
        "movie" -> Screen.Movie(target.id)
        "series" -> Screen.Series(target.id)
        "episode" -> Screen.Episode(target.id)
        else -> if (target.seriesId != null && target.seasonNumber != null) Screen.Season(target.seriesId, target.seasonNumber) else null
    }

    // Always expanded; the caller controls visibility by composing this or not, and onDismiss is
    // expected to stop composing it.
    DropdownMenu(expanded = true, onDismissRequest = onDismiss) {
        // Titel als nicht fokussierbare Überschrift
        Text(
            target.title,
            style = MaterialTheme.typography.labelMedium,
            color = textMuted,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 6.dp),
        )

        // Once a note is set, the menu shows only the title and the note; the early return skips
        // every other entry.
        if (note != null) {
            Text(note ?: "", style = MaterialTheme.typography.bodyMedium, modifier = Modifier.padding(horizontal = 16.dp, vertical = 10.dp))
            return@DropdownMenu
        }

        // Untermenü: Auswahl einer Liste
        if (showLists) {
            // Going back only clears the flag, so the lists already loaded stay cached while this
            // menu is composed.
            DropdownMenuItem(text = { Text("‹ Zurück", color = textMuted) }, onClick = { showLists = false })
            val ls = lists
            // Null means the lists have not arrived yet, while an empty list means they loaded but
            // the user has none.
            if (ls == null) {
                Text("Lädt …", color = textMuted, modifier = Modifier.padding(16.dp))
            } else if (ls.isEmpty()) {
                Text("Noch keine Liste (unter Bibliotheken → Meine Listen anlegen).", color = textMuted, modifier = Modifier.padding(16.dp))
            } else {
                ls.forEach { l ->
                    DropdownMenuItem(
                        text = { Text("${l.name} (${l.itemCount})") },
                        onClick = { scope.launch { addItemToList(app, l, target, onDismiss, noteState) } },
                    )
                }
            }
            return@DropdownMenu
        }

        // Abspielen
        if (isVideo) {
            // Every navigation entry dismisses first and then pushes, so the menu is gone before
            // the next screen appears.
            DropdownMenuItem(text = { Text("▶  Abspielen") }, onClick = { onDismiss(); app.nav.push(Screen.Player(target.id)) })
        }
        openScreen?.let { s ->
            DropdownMenuItem(text = { Text("Öffnen") }, onClick = { onDismiss(); app.nav.push(s) })
        }
        // Episode → optional Serie/Staffel öffnen
        if (target.kind == "episode" && target.seriesId != null) {
            // "Staffel öffnen" appears only when the season number is known, while "Serie" needs
            // only seriesId.
            target.seasonNumber?.let { sn ->
                DropdownMenuItem(text = { Text("Staffel öffnen") }, onClick = { onDismiss(); app.nav.push(Screen.Season(target.seriesId, sn)) })
            }
            DropdownMenuItem(text = { Text("Serie") }, onClick = { onDismiss(); app.nav.push(Screen.Series(target.seriesId)) })
        }
        // Staffel → Serie öffnen
        if (target.kind == "season" && target.seriesId != null) {
            DropdownMenuItem(text = { Text("Serie öffnen") }, onClick = { onDismiss(); app.nav.push(Screen.Series(target.seriesId)) })
        }

        // Favorit — für Staffeln nicht verfügbar.
        if (target.isFavorite != null && target.kind != "season") {
            HorizontalDivider()
            // The favourite state at composition time is passed to toggleFavorite, and it also
            // chooses the label.
            val fav = target.isFavorite
            DropdownMenuItem(
                text = { Text(if (fav == true) "♥  Aus Favoriten entfernen" else "♡  Zu Favoriten hinzufügen") },
                onClick = { onDismiss(); scope.launch { toggleFavorite(app, target, fav) } },
            )
        }

        // Als gesehen / ungesehen markieren
        if (target.watched != null) {
            val w = target.watched
            // Only series and season get a noun. For example, "season" with watched true reads
            // "Staffel als ungesehen markieren", and "movie" with watched false reads "✓  Als
            // gesehen markieren".
            val what = when (target.kind) {
                "series" -> "Serie "
                "season" -> "Staffel "
                else -> ""
            }
            val text = when {
                what.isEmpty() -> if (w == true) "Als ungesehen markieren" else "✓  Als gesehen markieren"
                w == true -> what + "als ungesehen markieren"
                else -> "✓  " + what + "als gesehen markieren"
            }
            DropdownMenuItem(
                text = { Text(text) },
                onClick = { onDismiss(); scope.launch { markWatched(app, isVideo, target, w) } },
            )
        }

        // Zu einer Watchlist hinzufügen (nur Videos)
        if (isVideo) {
            // The flag flips at once, so the submenu shows "Lädt …" until the lists arrive; the
            // load starts only while lists is still null.
            DropdownMenuItem(text = { Text("➕  Zu einer Watchlist hinzufügen ›") }, onClick = {
                showLists = true
                if (lists == null) scope.launch {
                    // Starts empty, so lists becomes whatever loadUserLists leaves in this state
                    // once it returns.
                    val loaded = mutableStateOf<List<UserList>>(emptyList())
                    loadUserLists(app, loaded)
                    lists = loaded.value
                }
            })
        }

        // Weiterschauen entfernen
        if (onRemoveContinue != null) {
            // Shown only when the caller supplied the callback; the menu itself performs no
            // removal.
            DropdownMenuItem(text = { Text("Weiterschauen entfernen") }, onClick = { onDismiss(); onRemoveContinue() })
        }

        // Bewerten
        if (target.rateable && (target.kind == "movie" || target.kind == "series")) {
            HorizontalDivider()
            Text("BEWERTEN", modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp), color = textMuted, style = MaterialTheme.typography.labelSmall)
            // The scale runs from 2 (best) down to -2. The number is passed as-is to sendVote.
            for ((v, label) in listOf(
                2 to "🎯  Volltreffer", 1 to "👍  Gefällt mir", 0 to "😐  Geht so",
                -1 to "👎  Nicht meins", -2 to "✖  Totaler Fehlschlag",
            )) {
                // Each item captures its own v from the loop, so every entry sends its own score.
                DropdownMenuItem(text = { Text(label) }, onClick = { onDismiss(); scope.launch { sendVote(app, target, v) } })
            }
        }

        // Verwaltung (nur Admin)
        if (isAdmin) {
            HorizontalDivider()
            Text("VERWALTEN", modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp), color = textMuted, style = MaterialTheme.typography.labelSmall)
            // Für Staffeln läuft die Bearbeitung über die übergeordnete Serie.
            val seriesId = when (target.kind) {
                "series" -> target.id
                else -> target.seriesId
            }
            // Videos always open the video editor by target.id; other kinds use the series editor
            // by seriesId; with neither, the entry is hidden.
            fun editorScreen(section: String?): Screen? = when {
                isVideo -> Screen.AdminVideo(target.id, section)
                seriesId != null -> Screen.AdminSeries(seriesId, section)
                else -> null
            }
            // „Bearbeiten" (Edit-Formular)
            editorScreen(null)?.let { s ->
                DropdownMenuItem(text = { Text("Bearbeiten …") }, onClick = { onDismiss(); app.nav.push(s) })
            }
            // Medienstil („images"-Sektion des Editors)
            editorScreen("images")?.let { s ->
                DropdownMenuItem(text = { Text("Medienstil …") }, onClick = { onDismiss(); app.nav.push(s) })
            }
            // Identifizieren
            if (target.kind == "movie" || target.kind == "series") {
                // Identification is offered only for movies and series, even though episodes also
                // resolve to an editor screen.
                editorScreen("identify")?.let { s ->
                    DropdownMenuItem(text = { Text("Identifizieren …") }, onClick = { onDismiss(); app.nav.push(s) })
                }
            }
            // Segmente
            if (seriesId != null) {
                // Series fall back to their own title; other kinds without seriesTitle pass an
                // empty title.
                val seriesTitle = target.seriesTitle ?: if (target.kind == "series") target.title else ""
                DropdownMenuItem(text = { Text("Segmente …") }, onClick = {
                    onDismiss(); app.nav.push(Screen.AdminSegmentsSeries(seriesId, seriesTitle))
                })
            }
            // Löschen (nur Videos)
            if (isVideo) {
                // Deletion is not done here; it opens the video editor on its "delete" section.
                DropdownMenuItem(text = { Text("Löschen …") }, onClick = {
                    onDismiss(); app.nav.push(Screen.AdminVideo(target.id, "delete"))
                })
            }
        }
    }
}
