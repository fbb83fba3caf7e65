/*
 * Shows the user's favorites in a single lazy vertical grid whose cells are chosen from the
 * available width. The favorites object is loaded from the favorites endpoint with the app's
 * refresh tick among the load keys. It is then laid out as a full-width heading, an optional
 * empty-state hint, one cell per saved video and full-width rows for people and studios. Every
 * grid entry gets a key: video ids for cells, prefixed strings for everything else. A lazy grid
 * requires these keys to be unique across all sections.
 */
package de.beltevia.media.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import de.beltevia.media.AppState
import de.beltevia.media.Screen
import de.beltevia.media.api.FavoriteName
import de.beltevia.media.api.FavoriteVideo
import de.beltevia.media.api.Favorites
import de.beltevia.media.textMuted

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** „Favoriten“: gemerkte Filme, Serien und Folgen als Raster, darunter Personen und Studios. */
@Composable
fun FavoritesScreen() {
    val app = LocalApp.current
    val scope = rememberCoroutineScope()
    val side = LocalLayout.current.sidePadding
    // app.refreshTick is passed as a load key next to the name, so a changed tick gives a new
    // load.
    val state = rememberLoad("favorites", app.refreshTick) { app.api.get<Favorites>("/api/favorites") }
    LoadableContent(state) { favorites ->
        val videos = favorites.videos
        // The item renderer is rebuilt only when the video list or the app changes, not on every
        // recomposition of the grid.
        val gridItem = remember(videos, app) { FavoriteGridItem(videos, app) }
        BoxWithConstraints(Modifier.fillMaxSize()) {
            // maxWidth from the surrounding BoxWithConstraints decides the grid cells.
            LazyVerticalGrid(
                gridCells(maxWidth),
                contentPadding = PaddingValues(start = side, end = side, top = 12.dp, bottom = 24.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp),
            ) {
                favHeader("Favoriten")
                // The hint appears only when videos, people and studios are all empty. The heading
                // above it is shown regardless.
                if (videos.isEmpty() && favorites.people.isEmpty() && favorites.studios.isEmpty()) {
                    item(span = { GridItemSpan(maxLineSpan) }) {
                        Text("Noch keine Favoriten. Merke dir Titel über ihr Menü oder die Detailseite.", color = textMuted)
                    }
                }
                // videoId serves as the item key, so it has to be unique among the cells. Each
                // video takes one cell, and all videos share one content type.
                items(
                    videos.size,
                    key = ItemKeyAt<FavoriteVideo>({ it.videoId }, videos),
                    span = ItemSpanAt({ _, _ -> GridItemSpan(1) }, videos),
                    contentType = ItemContentTypeAt<FavoriteVideo>(ItemsNullContentType, videos),
                ) { index -> gridItem(this, index) }
                // People and studios use different type prefixes in their keys, so a person and a
                // studio with the same id still get distinct keys.
                names(app, scope, "Personen", "person", favorites.people)
                names(app, scope, "Studios", "studio", favorites.studios)
            }
        }
    }
}

/**
 * Adds a full-width title keyed as "h:" plus the title. The names sections use the same scheme, so
 * every title on this grid must differ, as in h:Favoriten, h:Personen and h:Studios.
 */
private fun LazyGridScope.favHeader(title: String) {
    item(key = "h:$title", span = { GridItemSpan(maxLineSpan) }) {
        Text(title, style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold, modifier = Modifier.padding(top = 8.dp))
    }
}

/** Gemerkte Personen oder Studios: Tippen zeigt ihre Titel, „Entfernen“ löscht den Favoriten. */
private fun LazyGridScope.names(app: AppState, scope: CoroutineScope, title: String, type: String, list: List<FavoriteName>) {
    // An empty list adds neither a heading nor any rows.
    if (list.isEmpty()) return
    item(key = "h:$title", span = { GridItemSpan(maxLineSpan) }) {
        Text(title, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold, modifier = Modifier.padding(top = 8.dp))
    }
    list.forEach { n ->
        item(key = "$type:${n.id}", span = { GridItemSpan(maxLineSpan) }) {
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                // Navigation passes the type and the display name, not the id.
                Text(n.name, modifier = Modifier.weight(1f).clickable { app.nav.push(Screen.People(type, n.name)) }.padding(vertical = 8.dp))
                // One delete task is remembered per app and entry, inside that entry's grid item.
                val remove = remember(app, n) { FavoriteDeleteTask(app, n) }
                // The delete runs in the screen's composition scope, which is cancelled when the
                // screen leaves composition. The launched coroutine's own scope is handed to the
                // task.
                TextButton(onClick = { scope.launch { remove(this) } }) { Text("Entfernen") }
            }
        }
    }
}
