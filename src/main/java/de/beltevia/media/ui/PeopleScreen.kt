package de.beltevia.media.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import de.beltevia.media.api.CatalogItem
import de.beltevia.media.textMuted

import kotlinx.coroutines.launch

/** Alle Titel einer Person oder eines Studios ([type] „person“ oder „studio“), als Favorit speicherbar. */
@Composable
fun PeopleScreen(type: String, name: String) {
    val app = LocalApp.current
    val scope = rememberCoroutineScope()
    val side = LocalLayout.current.sidePadding
    val saved = remember(type, name) { mutableStateOf(false) }
    val state = rememberLoad("people", type, name) {
        app.api.get<List<CatalogItem>>("/api/people", "type" to type, "name" to name)
    }
    LoadableContent(state) { items ->
        val gridItem = remember(items, app) { PeopleScreenItem(items, app) }
        BoxWithConstraints(Modifier.fillMaxSize()) {
            LazyVerticalGrid(
                gridCells(maxWidth),
                contentPadding = PaddingValues(start = side, end = side, top = 12.dp, bottom = 24.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp),
            ) {
                item(key = "header", span = { GridItemSpan(maxLineSpan) }) {
                    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                        Text(name, style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold,
                            modifier = Modifier.weight(1f))
                        NOutlinedButton(onClick = {
                            scope.launch { FavoriteSaveAction(app, type, name, saved).run() }
                        }, enabled = !saved.value) { Text(if (saved.value) "♥  Gemerkt" else "♡  Als Favorit merken") }
                    }
                }
                if (items.isEmpty()) {
                    item(span = { GridItemSpan(maxLineSpan) }) { Text("Keine Titel gefunden.", color = textMuted) }
                }
                items(
                    items.size,
                    key = ItemKeyAt<CatalogItem>({ it.id }, items),
                    span = PeopleScreenSpan({ GridItemSpan(1) }, items),
                    contentType = PeopleScreenContentType({ null }, items),
                ) { index -> gridItem(this, index) }
            }
        }
    }
}
