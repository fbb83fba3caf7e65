package de.beltevia.media.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import de.beltevia.media.AppState
import de.beltevia.media.api.RecoRow
import de.beltevia.media.api.RecoRows
import de.beltevia.media.textMuted

/** „Empfehlungen“: Reihen des Servers für Filme und Serien; das Menü jeder Karte kann bewerten. */
@Composable
fun RecommendationsScreen() {
    val app = LocalApp.current
    val side = LocalLayout.current.sidePadding
    val state = rememberLoad("recommendations") { app.api.get<RecoRows>("/api/recommendations/rows") }
    LoadableContent(state) { rows ->
        LazyColumn(
            Modifier.fillMaxSize(),
            contentPadding = PaddingValues(vertical = 16.dp),
            verticalArrangement = Arrangement.spacedBy(20.dp),
        ) {
            item {
                Text("Empfehlungen", style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold,
                    modifier = Modifier.padding(horizontal = side))
            }
            if (rows.movie.isEmpty() && rows.series.isEmpty()) {
                item { Text("Noch keine Empfehlungen.", color = textMuted, modifier = Modifier.padding(horizontal = side)) }
            }
            recoRows(app, "Filme", "movie", rows.movie, side)
            recoRows(app, "Serien", "series", rows.series, side)
        }
    }
}

/** Die Reihen einer Art unter ihrer Überschrift; die Art im Schlüssel trennt gleich benannte Reihen. */
private fun LazyListScope.recoRows(app: AppState, title: String, kind: String, rows: List<RecoRow>, side: Dp) {
    if (rows.isEmpty()) return
    item(key = "h:$kind") {
        Text(title, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold, modifier = Modifier.padding(horizontal = side))
    }
    items(
        rows.size,
        key = RecoItemKey({ "$kind:" + (it as RecoRow).key }, rows),
        contentType = RecoItemContentType(RecoNullContentType, rows),
    ) { index ->
        val content = remember(rows, app) { RecommendationsItemContent(rows, app) }
        content(this, index)
    }
}
