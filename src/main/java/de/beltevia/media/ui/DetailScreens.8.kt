package de.beltevia.media.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import de.beltevia.media.accent

/**
 * Extends LazyItemScope, so it can only be called from inside a lazy list item.
 */
@Composable
private fun LazyItemScope.detailScaffoldCastColumn(pad: Dp, cast: List<Person>, castSeriesId: String) {
  // Pulled up so the cast section overlaps the content above it
  Column(Modifier.offset(y = (-36).dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
    Text("Besetzung", fontWeight = FontWeight.Bold, modifier = Modifier.padding(horizontal = pad, vertical = 6.dp))
    // Horizontal content padding equal to pad lines the first card up with the heading and lets
    // cards scroll under the edges.
    NRow(contentPadding = PaddingValues(horizontal = pad), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
      // At most the first 30 cast members are shown
      items(cast.take(30)) { p -> PersonCard(p, castSeriesId, p.image) }
    }
  }
}

@Composable
private fun RowScope.playButtonContent(label: String) {
  // No content description, because the label text already names the button.
  Icon(Icons.Filled.PlayArrow, null)
  Spacer(Modifier.width(6.dp))
  Text(label)
}

@Composable
private fun RowScope.favoriteButtonContent(active: Boolean) {
  Icon(if (active) Icons.Filled.Favorite else Icons.Filled.FavoriteBorder, null, tint = if (active) accent else Color.White)
  Spacer(Modifier.width(6.dp))
  Text(if (active) "Favorit" else "Favorisieren")
}

@Composable
private fun RowScope.watchedButtonContent(watched: Boolean) {
  // The check icon and its spacer appear only when watched, so the unwatched button shows text
  // alone.
  if (watched) { Icon(Icons.Filled.Check, null, tint = accent); Spacer(Modifier.width(6.dp)) }
  Text(if (watched) "Gesehen" else "Als gesehen markieren")
}

/**
 * Reading value during composition subscribes the caller to this state, so any writeTick call
 * recomposes every reader.
 */
private fun MutableState<Int>.readTick(): Int = value
private fun MutableState<Int>.writeTick(newValue: Int) { value = newValue }
