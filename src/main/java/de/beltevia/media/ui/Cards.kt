/*
 * Provides the poster cards and small badges for catalog rows and grids, plus helpers that derive
 * a card's meta line, menu target, series counts and detail screen from a CatalogItem. NetImage
 * first looks for a decoded bitmap by full URL in a process-wide cache. On a miss it downloads
 * with the API's HTTP client on the IO dispatcher, decodes with Skia and caches the result.
 * PosterCard fixes the width to the layout's poster width, and GridPosterCard fills its cell when
 * the width is bounded. Both hand off to PosterCardBody, which stacks poster, overlays, title and
 * meta line inside the item-menu wrapper.
 */
package de.beltevia.media.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.layout
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import de.beltevia.media.DeviceKind
import de.beltevia.media.Screen
import de.beltevia.media.accent
import de.beltevia.media.api.CatalogItem
import de.beltevia.media.textMuted

import io.ktor.client.request.bearerAuth
import io.ktor.client.request.get
import io.ktor.client.statement.readRawBytes
import io.ktor.http.isSuccess

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.jetbrains.skia.Image as SkiaImage

/** Zuletzt geladene Bilder (höchstens 150), damit Raster beim Scrollen nicht neu laden. */
private object ImageCache {
    /**
     * Passing true as the third argument turns on access order: every get moves an entry to the
     * end. removeEldestEntry then evicts the least recently used entry once the size exceeds 150,
     * so the 151st put drops the entry untouched for longest.
     */
    private val map = object : LinkedHashMap<String, ImageBitmap>(64, 0.75f, true) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, ImageBitmap>?) = size > 150
    }

    /**
     * Synchronized like put, because in an access-ordered map even a get reorders the entries.
     */
    @Synchronized fun get(url: String): ImageBitmap? = map[url]

    @Synchronized fun put(url: String, image: ImageBitmap) {
        map[url] = image
    }
}

/**
 * Bild vom Server (Poster, Hintergrund, Foto) über den HTTP-Client der Api. Solange es lädt,
 * bei Fehlern und ohne Adresse bleibt eine schlichte Fläche stehen.
 */
@Composable
fun NetImage(url: String?, modifier: Modifier = Modifier, contentScale: ContentScale = ContentScale.Crop) {
    // A null or blank URL draws the placeholder and never starts a load.
    if (url.isNullOrBlank()) {
        Box(modifier.background(Color(0xFF2A2A2A)))
        return
    }
    val api = LocalApp.current.api
    // api.url resolves the value to a full address. If it returns null, the raw value is used. The
    // result serves as both cache key and request URL.
    val full = api.url(url) ?: url
    // Keyed on full, so a new URL starts from its own cache hit or from null and never shows the
    // previous URL's image.
    var image by remember(full) { mutableStateOf(ImageCache.get(full)) }
    LaunchedEffect(full) {
        // A cache hit skips the request entirely.
        if (image != null) return@LaunchedEffect
        image = withContext(Dispatchers.IO) {
            try {
                // Eigene Pfade brauchen die Sitzung, fremde Adressen bekommen kein Token.
                val r = api.http.get(full) { if (!url.startsWith("http")) api.accessToken?.let { bearerAuth(it) } }
                // A non-success status gives null, so the placeholder stays. A later entry into
                // the composition with the same URL tries again.
                if (r.status.isSuccess()) SkiaImage.makeFromEncoded(r.readRawBytes()).toComposeImageBitmap() else null
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                null
            }
        }?.also { ImageCache.put(full, it) }
    }
    // Copied into a local so the smart cast to non-null works; the delegated state could otherwise
    // change between check and use.
    val img = image
    if (img != null) {
        Image(img, null, modifier, contentScale = contentScale)
    } else {
        Box(modifier.background(Color(0xFF2A2A2A)))
    }
}

/** Runder Haken in Akzentfarbe: gesehen. */
@Composable
fun WatchedBadge(modifier: Modifier = Modifier) {
    Box(modifier.size(22.dp).clip(CircleShape).background(accent), contentAlignment = Alignment.Center) {
        Icon(Icons.Filled.Check, "Gesehen", Modifier.size(15.dp), tint = Color.White)
    }
}

/** Kleines farbiges Etikett (z. B. Status einer Anfrage). */
@Composable
fun BadgeChip(badge: Badge) {
    // The background is the label colour at 18% alpha, so each chip is tinted to match its own
    // text.
    Text(
        badge.label,
        color = badge.color,
        style = MaterialTheme.typography.labelSmall,
        fontWeight = FontWeight.SemiBold,
        modifier = Modifier
            .clip(RoundedCornerShape(4.dp))
            .background(badge.color.copy(alpha = 0.18f))
            .padding(horizontal = 6.dp, vertical = 2.dp),
    )
}

/** Poster-Karte fester Breite für Reihen. */
@Composable
fun PosterCard(
    title: String,
    meta: String?,
    posterUrl: String?,
    watched: Boolean = false,
    menu: MenuTarget? = null,
    counts: SeriesCounts? = null,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    // The width comes from LocalLayout, so row cards follow the current device layout.
    PosterCardBody(title, meta, posterUrl, watched, menu, counts, modifier.width(LocalLayout.current.posterWidth), onClick)
}

/** Poster-Karte, die die Breite ihrer Rasterzelle füllt. */
@Composable
fun GridPosterCard(
    title: String,
    meta: String?,
    posterUrl: String?,
    watched: Boolean = false,
    menu: MenuTarget? = null,
    counts: SeriesCounts? = null,
    onClick: () -> Unit,
) {
    // Read during composition, because the measure lambda below has no access to composition
    // locals.
    val posterWidth = LocalLayout.current.posterWidth
    // Im Raster füllt die Karte ihre Zelle; in einer Reihe (unbegrenzte Breite) hat sie die Cover-Breite.
    val cell = Modifier.layout { measurable, constraints ->
        val w = if (constraints.hasBoundedWidth) constraints.maxWidth else posterWidth.roundToPx()
        // Forces the width to exactly w whatever minimum the parent allowed. The height stays
        // free.
        val placeable = measurable.measure(constraints.copy(minWidth = w, maxWidth = w))
        layout(placeable.width, placeable.height) { placeable.place(0, 0) }
    }
    PosterCardBody(title, meta, posterUrl, watched, menu, counts, cell, onClick)
}

/**
 * Poster mit Gesehen-Haken (oder bei Serien „gesehen/gesamt“), darunter Titel und Metazeile.
 * Tippen öffnet, langes Drücken das Kontextmenü, sofern [menu] gesetzt ist.
 */
@Composable
private fun PosterCardBody(
    title: String,
    meta: String?,
    posterUrl: String?,
    watched: Boolean,
    menu: MenuTarget?,
    counts: SeriesCounts?,
    modifier: Modifier,
    onClick: () -> Unit,
) {
    // WithItemMenu receives menu and onClick and hands back a click modifier. It is applied after
    // the caller's modifier, so the size is set first.
    WithItemMenu(menu, onClick) { click ->
        Column(modifier.then(click), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            // The poster keeps a 2:3 ratio to the card width: a card 120 dp wide gets a poster 180
            // dp tall.
            Box(Modifier.fillMaxWidth().aspectRatio(2f / 3f).clip(RoundedCornerShape(6.dp))) {
                NetImage(posterUrl, Modifier.fillMaxSize())
                val countText = counts?.let { seriesCountText(it) }
                // The check badge wins over the count. A series at 10/10 shows the check, 3/10
                // shows "3/10", and 0/10 shows nothing because seriesCountText returns null. A
                // total of 0 never counts as fully watched.
                if (watched || (counts != null && counts.total > 0 && counts.watched >= counts.total)) {
                    WatchedBadge(Modifier.align(Alignment.TopEnd).padding(4.dp))
                } else if (countText != null) {
                    Text(
                        countText,
                        style = MaterialTheme.typography.labelSmall,
                        color = Color.White,
                        modifier = Modifier.align(Alignment.TopEnd).padding(4.dp)
                            .clip(RoundedCornerShape(4.dp)).background(Color(0xCC000000))
                            .padding(horizontal = 5.dp, vertical = 1.dp),
                    )
                }
            }
            Text(
                title,
                style = MaterialTheme.typography.bodyMedium,
                fontWeight = FontWeight.SemiBold,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
            // The meta line is omitted when null or blank, for example for an item with no year
            // that is not a series.
            if (!meta.isNullOrBlank()) {
                Text(meta, style = MaterialTheme.typography.bodySmall, color = textMuted, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
        }
    }
}

/** „3/10“ für eine angefangene Serie; ohne gesehene Folgen null. */
fun seriesCountText(counts: SeriesCounts): String? =
    if (counts.watched > 0 && counts.total > 0) "${counts.watched}/${counts.total}" else null

/** Metazeile eines Katalog-Eintrags: „2019“, bei Serien „2019 · 3 Staffeln“. */
fun meta(c: CatalogItem): String = listOfNotNull(
    c.year?.toString(),
    if (c.kind == "series") c.seasonCount?.let { if (it == 1) "1 Staffel" else "$it Staffeln" } else null,
).joinToString(" · ")

/** Ziel des Kontextmenüs für einen Katalog-Eintrag. */
fun menu(c: CatalogItem): MenuTarget =
    MenuTarget(c.kind, c.id, c.title, isFavorite = c.isFavorite, watched = c.watched)

/** Gesehene/alle Folgen einer Serie; für Filme null. */
fun seriesCounts(c: CatalogItem): SeriesCounts? {
    val total = c.episodeCount
    val seen = c.watchedEpisodes
    // The kind must be series and both counts present. A series missing either count gets null,
    // just like a movie.
    return if (c.kind == "series" && total != null && seen != null) SeriesCounts(seen, total, c.id) else null
}

/** Der Detail-Screen eines Katalog-Eintrags. */
fun screen(c: CatalogItem): Screen = when (c.kind) {
    "series" -> Screen.Series(c.id)
    "episode" -> Screen.Episode(c.id)
    else -> Screen.Movie(c.id)
}

/** Raster-Spalten nach der Cover-Breite des Layouts für diese Breite. */
fun gridCells(width: Dp): GridCells = GridCells.Adaptive(LayoutInfo(DeviceKind.DESKTOP, width).posterWidth)
