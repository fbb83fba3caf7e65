package de.beltevia.media.ui

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.CheckCircleOutline
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import de.beltevia.media.api.CastMember

@Composable
private fun DetailScaffold(
    backdrop: String,
    poster: String,
    posterIsStill: Boolean,
    overline: String,
    title: String,
    metaLines: List<String>,
    genres: List<String>,
    actions: @Composable () -> Unit,
    description: String,
    cast: List<CastMember>,
    extra: (LazyListScope.() -> Unit)? = null,
    castSeriesId: String? = null,
    improveHint: String? = null,
    onImprove: (() -> Unit)? = null,
) {
    // Read the composition local here: the LazyColumn content lambda is not composable, so
    // LocalLayout cannot be read inside it.
    val layout = LocalLayout.current
    val pad = layout.sidePadding
    LazyColumn(Modifier.fillMaxSize()) {
        // Arguments are positional and many share a type, so their order must match
        // detailScaffoldContent's parameters; swapping two Strings still compiles. The trailing
        // this is the LazyColumn's LazyListScope.
        detailScaffoldContent(cast, extra, layout, backdrop, poster, posterIsStill, pad, overline, title, metaLines, genres, description, onImprove, actions, improveHint, castSeriesId, this)
    }
}

// -- Buttons -------------------------------------------------------------------

@Composable
private fun PlayButton(label: String, onClick: () -> Unit) {
    Button(onClick = onClick) {
        // The icon has no content description because the label text beside it already names the
        // action.
        Icon(Icons.Default.PlayArrow, null)
        Spacer(Modifier.width(8.dp))
        Text(label)
    }
}

@Composable
private fun FavoriteButton(active: Boolean, onClick: () -> Unit) {
    NOutlinedButton(onClick = onClick) {
        // Icon and label both follow active, so they always switch together.
        Icon(if (active) Icons.Default.Favorite else Icons.Default.FavoriteBorder, null)
        Spacer(Modifier.width(8.dp))
        Text(if (active) "Favorit" else "Favorisieren")
    }
}

@Composable
private fun WatchedButton(watched: Boolean, onClick: () -> Unit) {
    NOutlinedButton(onClick = onClick) {
        // Icon and label both follow watched, so they always switch together.
        Icon(if (watched) Icons.Default.CheckCircle else Icons.Default.CheckCircleOutline, null)
        Spacer(Modifier.width(8.dp))
        Text(if (watched) "Gesehen" else "Als gesehen markieren")
    }
}
