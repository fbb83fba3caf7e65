/*
 * Runs the search tab from one text field. After a 300 ms pause, the query goes to /api/search,
 * and the SearchResult that comes back is laid out in one lazy grid. The effect writes result and
 * error, and the layout below only reads them, so the grid keeps showing the last successful
 * response until the query is cleared. Catalog items are split into a movie section and a series
 * section, each drawn through its own adapters, followed by full-width rows for episodes and
 * people; a section with no entries gets no header.
 */
package de.beltevia.media.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.material3.AssistChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import de.beltevia.media.Screen
import de.beltevia.media.api.CatalogItem
import de.beltevia.media.api.SearchResult
import de.beltevia.media.textMuted

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay

/** Tab „Suche“: Filme und Serien als Raster, dazu passende Folgen und Personen. */
@Composable
fun SearchScreen() {
    val app = LocalApp.current
    val side = LocalLayout.current.sidePadding
    // Only the query survives state restoration; result and error start empty again, and the
    // effect refetches because it also runs on first composition.
    var query by rememberSaveable { mutableStateOf("") }
    var result by remember { mutableStateOf<SearchResult?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    // Any change of query, searchTick or liveTick cancels the running effect and starts a new one,
    // so bumping either tick repeats the current search without typing.
    LaunchedEffect(query, app.searchTick, app.liveTick) {
        val q = query.trim()
        // A blank or whitespace-only query clears both states at once, without waiting and without
        // a server call.
        if (q.isEmpty()) {
            result = null; error = null
            return@LaunchedEffect
        }
        // Erst nach einer kurzen Tipp-Pause suchen.
        delay(300)
        try {
            result = app.api.get<SearchResult>("/api/search", "q" to q)
            error = null
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // On failure the previous result is kept, so older hits stay visible under the error
            // text.
            error = e.message
        }
    }
    Column(Modifier.fillMaxSize()) {
        OutlinedTextField(
            query, { query = it },
            label = { Text("Titel, Genre, Studio oder Person") },
            singleLine = true,
            modifier = Modifier.fillMaxWidth().padding(horizontal = side, vertical = 12.dp),
        )
        error?.let { Text(it, color = MaterialTheme.colorScheme.error, modifier = Modifier.padding(horizontal = side)) }
        val r = result ?: return@Column
        // Any kind other than exactly "series" is placed in the movies section.
        val movies = r.items.filter { it.kind != "series" }
        val series = r.items.filter { it.kind == "series" }
        // The empty message depends on all three lists, so a response with only people still
        // renders the grid.
        if (r.items.isEmpty() && r.episodes.isEmpty() && r.people.isEmpty()) {
            Text("Nichts gefunden.", color = textMuted, modifier = Modifier.padding(horizontal = side))
            return@Column
        }
        // filter builds new lists on every recomposition, but remember compares its keys by
        // equality, so an adapter is rebuilt only when the list contents or app change.
        val movieGrid = remember(movies, app) { SearchMovieGridItem(movies, app) }
        val seriesGrid = remember(series, app) { SearchSeriesGridItem(series, app) }
        // BoxWithConstraints supplies maxWidth so gridCells can choose the columns from the space
        // left below the text field.
        BoxWithConstraints(Modifier.weight(1f).fillMaxWidth()) {
            LazyVerticalGrid(
                gridCells(maxWidth),
                contentPadding = PaddingValues(start = side, end = side, bottom = 24.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp),
            ) {
                // Keys carry a section prefix so equal ids stay distinct across sections: movie 7
                // and series 7 become "m:7" and "s:7".
                if (movies.isNotEmpty()) {
                    header("Filme")
                    items(
                        movies.size,
                        key = SearchMovieKey({ "m:" + (it as CatalogItem).id }, movies),
                        span = SearchMovieSpan({ _, _ -> GridItemSpan(1) }, movies),
                        contentType = SearchMovieContentType(SearchMovieNullContentType, movies),
                    ) { index -> movieGrid(this, index) }
                }
                if (series.isNotEmpty()) {
                    header("Serien")
                    items(
                        series.size,
                        key = SearchSeriesKey({ "s:" + (it as CatalogItem).id }, series),
                        span = SearchSeriesSpan({ _, _ -> GridItemSpan(1) }, series),
                        contentType = SearchSeriesContentType(SearchSeriesNullContentType, series),
                    ) { index -> seriesGrid(this, index) }
                }
                // Each episode spans the full row, and its "e:" key keeps it apart from catalog
                // and header keys.
                if (r.episodes.isNotEmpty()) {
                    header("Folgen")
                    r.episodes.forEach { e ->
                        item(key = "e:" + e.id, span = { GridItemSpan(maxLineSpan) }) {
                            // Missing numbers show as question marks; for example, season 2
                            // without an episode gives "S2 E?". A null seriesTitle is dropped by
                            // listOfNotNull, leaving only this part.
                            val where = "S${e.seasonNumber ?: "?"} E${e.episodeNumber ?: "?"}"
                            Column(Modifier.fillMaxWidth().clickable { app.nav.push(Screen.Episode(e.id)) }.padding(vertical = 6.dp)) {
                                Text(e.title, fontWeight = FontWeight.SemiBold)
                                Text(listOfNotNull(e.seriesTitle, where).joinToString(" · "), color = textMuted,
                                    style = MaterialTheme.typography.bodySmall)
                            }
                        }
                    }
                }
                if (r.people.isNotEmpty()) {
                    header("Personen")
                    // All names share one full-width item whose FlowRow wraps the chips onto
                    // further lines.
                    item(key = "people", span = { GridItemSpan(maxLineSpan) }) {
                        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            r.people.forEach { name ->
                                AssistChip(onClick = { app.nav.push(Screen.PersonLookup(name, null, null)) }, label = { Text(name) })
                            }
                        }
                    }
                }
            }
        }
    }
}

/** Überschrift über die ganze Rasterbreite. */
private fun LazyGridScope.header(title: String) {
    // The key is built from the title, so each header title may appear only once per grid; the
    // four titles used here differ.
    item(key = "h:$title", span = { GridItemSpan(maxLineSpan) }) {
        Text(title, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold,
            modifier = Modifier.padding(top = 8.dp))
    }
}
