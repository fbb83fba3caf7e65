/*
 * Renders the detail screens for films and episodes, series and seasons, each as one lazy list.
 * Each screen loads its model through rememberLoad, keyed on its ids and app.refreshTick, and
 * shows it via LoadableContent. It then maps the model onto DetailScaffold: backdrop, cover,
 * overline, title, meta lines, genres, an actions slot, description, cast and extra list sections.
 * DetailScaffold hands everything to detailScaffoldContent, which emits the items in a fixed
 * order: header, body, cast row, the caller's extra items, then a bottom spacer. Toggle and dialog
 * state is remembered in each screen and passed down as MutableState, and button callbacks launch
 * coroutines in the screen's rememberCoroutineScope. EpisodeRow is public and draws one episode
 * line of the season list.
 */
package de.beltevia.media.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.rounded.Edit
import androidx.compose.material3.AssistChip
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import de.beltevia.media.AppState
import de.beltevia.media.Background
import de.beltevia.media.Screen
import de.beltevia.media.accent
import de.beltevia.media.api.CastMember
import de.beltevia.media.api.EpisodeBrief
import de.beltevia.media.api.Progress
import de.beltevia.media.api.Season
import de.beltevia.media.api.Series
import de.beltevia.media.api.Video
import de.beltevia.media.textMuted
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// --- Detail Screens (Film/Serie/Staffel/Episode) ---

@Composable
private fun DetailScaffold(
    backdrop: String?,
    poster: String?,
    posterIsStill: Boolean,
    overline: String?,
    title: String,
    metaLines: List<String>,
    genres: List<String>,
    actions: @Composable () -> Unit,
    description: String?,
    cast: List<CastMember>?,
    extra: (LazyListScope.() -> Unit)? = null,
    castSeriesId: String? = null,
    improveHint: String? = null,
    onImprove: (() -> Unit)? = null,
) {
    // The layout is read once here, and its side padding is passed to every section so that the
    // body, the cast row and the headings share one horizontal inset.
    val layout = LocalLayout.current
    val pad = layout.sidePadding
    LazyColumn(Modifier.fillMaxSize().background(Background)) {
        // The LazyListScope is passed in as the last argument, so the list content can be built by
        // a plain function that only adds items.
        detailScaffoldContent(cast, extra, layout, backdrop, poster, posterIsStill, pad, overline, title, metaLines, genres, description, onImprove, actions, improveHint, castSeriesId, this)
    }
}

/**
 * This is not a composable. It only registers items on the given scope, and the order of the calls
 * below is the order of the rows on screen.
 */
private fun detailScaffoldContent(
    cast: List<CastMember>?,
    extra: (LazyListScope.() -> Unit)?,
    layout: LayoutInfo,
    backdrop: String?,
    poster: String?,
    posterIsStill: Boolean,
    pad: Dp,
    overline: String?,
    title: String,
    metaLines: List<String>,
    genres: List<String>,
    description: String?,
    onImprove: (() -> Unit)?,
    actions: @Composable () -> Unit,
    improveHint: String?,
    castSeriesId: String?,
    scope: LazyListScope,
) = with(scope) {
        // The first row is always the backdrop header, even when both image URLs are null.
        item {
            DetailBackdrop(layout, backdrop, poster)
        }

        // The arguments are positional in DetailScaffoldItem's parameter order. Several neighbours
        // are nullable Strings, so reordering parameters there can swap texts without a compile
        // error.
        item {
            DetailScaffoldItem(
                poster, posterIsStill, layout, pad, overline, title, metaLines, genres, description,
                actions, improveHint, onImprove,
            )
        }

        // Both null and an empty cast skip the whole item, so the "Besetzung" heading never
        // appears without cards.
        if (!cast.isNullOrEmpty()) {
            item {
                detailScaffoldCastColumn(pad, cast, castSeriesId)
            }
        }

        // The caller's sections run in this same scope, so they land after the cast row and before
        // the spacer. A null extra adds nothing.
        extra?.invoke(this)
        // Every detail list ends with 120dp of empty space after the last real item.
        item { Spacer(Modifier.height(120.dp)) }
}

// -- Buttons -------------------------------------------------------------------

@Composable
private fun PlayButton(label: String, onClick: () -> Unit) {
    // Button's content lambda has a RowScope receiver, which playButtonContent needs as its
    // receiver.
    Button(onClick = onClick) {
        playButtonContent(label)
    }
}

@Composable
private fun FavoriteButton(active: Boolean, onClick: () -> Unit) {
    // The icon and text are built by favoriteButtonContent from the same active flag, so they
    // always agree.
    NOutlinedButton(onClick = onClick) {
        favoriteButtonContent(active)
    }
}

@Composable
private fun WatchedButton(watched: Boolean, onClick: () -> Unit) {
    // Only the watched flag decides the label and whether the check icon appears.
    NOutlinedButton(onClick = onClick) {
        watchedButtonContent(watched)
    }
}

/**
 * Loads one video and its playback progress, then renders VideoDetailContent. It is used for both
 * films and episodes.
 */
@Composable fun VideoDetailScreen(id: String) {
    val app = LocalApp.current
    val scope = rememberCoroutineScope()
    // The counter is one of the load keys, together with id and app.refreshTick.
    var tick by remember { mutableStateOf(0) }
    // The load block yields a Pair of video and progress, which LoadableContent destructures
    // below.
    val state = rememberLoad(id, tick, app.refreshTick) {
        // This request is not wrapped, so a failure here leaves the load block, while only the
        // progress request is caught.
        val v = app.api.get<Video>("/api/videos/$id")
        // Missing or unreadable progress is shown as no progress.
        val p = try {
            app.api.get<Progress?>("/api/progress/$id")
        } catch (e: Exception) {
            null
        }
        // Progress may be null here, either from the server or from the catch above.
        v to p
    }
    LoadableContent(state) { (video, progress) ->
        VideoDetailContent(app, scope, video, progress)
    }
}

@Composable
private fun VideoDetailContent(app: AppState, scope: CoroutineScope, v: Video, p: Progress?) {
        // Only the exact string "episode" selects episode mode. Every other mediaType is rendered
        // as a film.
        val isEpisode = v.mediaType == "episode"
        // No progress counts as 0.0 seconds, which stays below the 60-second threshold
        // DetailActions uses for resume.
        val resumeSec = p?.positionSeconds ?: 0.0
        // Keyed on v, so a new Video that is not equal to the old one replaces any local toggle
        // with the server's value.
        val fav = remember(v) { mutableStateOf(v.isFavorite) }
        val watched = remember(v) { mutableStateOf(v.watched) }
        // These have no key, so the dialog flag and the last list message survive a reload of v.
        val listDialog = remember { mutableStateOf(false) }
        var improve by remember { mutableStateOf(false) }
        val listMessage = remember { mutableStateOf<String?>(null) }
        // Each entry becomes one line, and blank joins become null and are dropped. Example: year
        // 2019 with a null duration gives "2019". If year, duration, resolution and audio are all
        // null, the first two lines vanish. The original title shows only when it differs from the
        // title, and the air date only for episodes.
        val meta = listOfNotNull(
            listOfNotNull(v.year?.toString(), formatDuration(v.durationSeconds)).joinToString(" · ").ifBlank { null },
            listOfNotNull(v.resolutionLabel, v.audioLabel).joinToString(" · ").ifBlank { null },
            v.originalTitle?.takeIf { it != v.title }?.let { "Originaltitel: $it" },
            if (isEpisode) v.aired?.let { "Ausgestrahlt: $it" } else null,
        )
        // The wide header image falls back to the episode still when there is no backdrop.
        val hero = v.backdropUrl ?: v.stillUrl
        // Episodes prefer the 16:9 still and fall back to the poster. Films use only the poster.
        val poster = if (isEpisode) (v.stillUrl ?: v.posterUrl) else v.posterUrl
        // For an episode with no series title the overline starts with the separator, for example
        // " · Staffel 2 · Folge 5".
        DetailScaffold(
            backdrop = hero,
            poster = poster,
            posterIsStill = isEpisode,
            overline = if (isEpisode) "${v.seriesTitle ?: ""} · Staffel ${v.seasonNumber} · Folge ${v.episodeNumber}" else null,
            title = v.title,
            metaLines = meta,
            genres = v.genres,
            actions = {
                // Resume is offered only when v.watched is false. It reads
                // v.watched, not the local toggle.
                DetailActions(if (v.watched) 0.0 else resumeSec, app, v, scope, fav, watched, isEpisode, listDialog, listMessage)
            },
            description = v.description,
            cast = v.cast,
            extra = {
                if (v.studios.isNotEmpty()) item { StudiosItem(v, app) }
                item { FileInfoItem(v) }
                if (!isEpisode) item { StreamsBlock(app, v.id) }
                if (!isEpisode) item { SimilarItem(v) }
            },
            castSeriesId = v.seriesId,
            improveHint = "Untertitel fehlen oder Qualität passt nicht?",
            onImprove = { improve = true },
        )
        // The dialog reports back through onListResult, which closes it and stores the message
        // that DetailActions shows.
        if (listDialog.value) AddToListDialog(v.id) { msg -> onListResult(listDialog, listMessage, msg) }
        // For an episode the correction targets the series: no video id, the series id, and the
        // series title when present.
        if (improve) ImproveDialog(
            videoId = if (isEpisode) null else v.id,
            seriesId = if (isEpisode) v.seriesId else null,
            title = if (isEpisode) (v.seriesTitle ?: v.title) else v.title,
            onClose = { improve = false },
        )
}

@Composable
fun SeriesScreen(id: String) {
    // Shows one series with its play and continue action, favourite toggle, season row and similar
    // series.
    val app = LocalApp.current; val layout = LocalLayout.current; val scope = rememberCoroutineScope()
    // Reloads when the id changes or the app requests a refresh.
    val state = rememberLoad(id, app.refreshTick) { app.api.get<Series>("/api/series/$id") }
    // s is the loaded Series, and everything below is rebuilt from it on each successful load.
    LoadableContent(state) { s ->
        val favorite = remember(s) { mutableStateOf(s.isFavorite) }
        // This flag has no key, so an open dialog stays open across reloads of s.
        var improving by remember { mutableStateOf(false) }
        // The dialog gets only the series id and title, with no video id.
        if (improving) {
            ImproveDialog(null, s.id, s.title) { improving = false }
        }
        // The server-chosen next episode. When it is null, no play button is shown.
        val continueEp = s.nextEpisode
        // Example: year 2010, 3 seasons and 30 episodes give "2010 · 3 Staffeln · 30 Folgen".
        // Without a year the line starts at the season count. The plural wording is used for any
        // count.
        val caption = buildList {
            s.year?.let { add(it.toString()) }; add("${s.seasons.size} Staffeln"); add("${s.episodeCount} Folgen")
        }.joinToString(" · ")
        // The two positional arguments are posterIsStill = false and overline = null, so a series
        // always shows a portrait cover and no overline.
        DetailScaffold(
            backdrop = s.backdropUrl,
            poster = s.posterUrl,
            false,
            null,
            title = s.title,
            metaLines = listOf(caption) + listOfNotNull(s.studios.takeIf { it.isNotEmpty() }?.let { "Sender: ${it.joinToString(", ")}" }),
            genres = s.genres,
            actions = {
                if (continueEp != null) {
                    // The label depends only on the saved position. 61 seconds gives "Weiter: S1
                    // E2", while exactly 60 gives "Abspielen: S1 E2". Both open the player with
                    // the same episode id.
                    val label = if (continueEp.positionSeconds > 60) "Weiter: S${continueEp.seasonNumber} E${continueEp.episodeNumber}"
                        else "Abspielen: S${continueEp.seasonNumber} E${continueEp.episodeNumber}"
                    PlayButton(label) { app.nav.push(Screen.Player(continueEp.id)) }
                }
                val me = app.me
                if (me != null && me.isAdmin) {
                    // Only shown when a user is loaded and has isAdmin set, and it opens the
                    // series admin screen.
                    NOutlinedButton(onClick = { app.nav.push(Screen.AdminSeries(s.id)) }) {
                        Icon(Icons.Rounded.Edit, null, Modifier.size(18.dp))
                        Spacer(Modifier.width(6.dp))
                        Text("Verwalten")
                    }
                }
                FavoriteButton(favorite.value) {
                    // The shown state flips only after the server accepted the change, so the
                    // button reflects the server rather than a local guess. The launch runs in this
                    // screen's scope and is cancelled when the screen leaves composition.
                    scope.launch { toggleSeriesFavorite(app, s, favorite) }
                }
            },
            description = s.description,
            cast = s.cast,
            extra = {
                item {
                    // The heading and the season cards share one list item, so they scroll as a
                    // unit.
                    Text(
                        "Staffeln",
                        Modifier.padding(horizontal = layout.sidePadding, vertical = 6.dp),
                        fontWeight = FontWeight.Bold
                    )
                    // A horizontal row inside the vertical list, inset by the same side padding as
                    // the heading.
                    NRow(contentPadding = PaddingValues(horizontal = layout.sidePadding), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                        // Adds one card per season with the season id as key.
                        seriesSeasonItems(s, app)
                    }
                }
                similarSeriesItem(s)
            },
            castSeriesId = s.id,
            improveHint = "Untertitel oder Folgen fehlen, Qualität passt nicht?",
            onImprove = { improving = true }
        )
    }
}

@Composable
fun SeasonScreen(seriesId: String, number: Int) {
    // Loads one season of a series by its number and renders it through seasonContent.
    val app = LocalApp.current
    val layout = LocalLayout.current
    // The suspend lambda is remembered per seriesId, number and app, so recompositions pass the
    // same load function as long as those stay the same.
    val load = remember(seriesId, number, app) {
        suspend { app.api.get<Season>("/api/series/$seriesId/seasons/$number") }
    }
    // The load keys are seriesId, number and app.refreshTick.
    val state = rememberLoad(seriesId, number, app.refreshTick, load = load)
    // se is the loaded Season, including its nested series data.
    LoadableContent(state) { se ->
        seasonContent(layout, seriesId, app, se)
    }
}

// Header of a detail screen: the backdrop (or the poster when there is no backdrop) sized
// from the layout and capped at 42% of the screen height, with a darkening gradient on top.
@Composable
private fun DetailBackdrop(layout: LayoutInfo, backdrop: String?, poster: String?) {
    // The gradient box is a sibling drawn after the image, so it lies on top.
    Box {
        // The factors are 3/7 for wide layouts and 9/16 otherwise. Example: a narrow 400dp width
        // gives 225dp, and with a 500dp screen height the cap of 210dp wins.
        val height = layout.widthDp * (if (layout.wide) 0.42857143f else 0.5625f)
        NetImage(
            backdrop ?: poster,
            Modifier.fillMaxWidth().height(minOf(height, layout.heightDp * 0.42f)),
        )
        // matchParentSize makes the overlay exactly as large as the image without changing the
        // Box's size. It fades from translucent black into the list background.
        Box(
            Modifier.matchParentSize().background(
                Brush.verticalGradient(listOf(Color(0x33000000), Background))
            )
        )
    }
}

/**
 * The body row under the backdrop. The column is moved up 48dp to overlap the backdrop, and the
 * info block's 52dp top padding puts the text 4dp below its unshifted position.
 */
@Composable
fun LazyItemScope.DetailScaffoldItem(
    posterUrl: String?,
    posterIsStill: Boolean = false,   // true fuer Episoden: 16:9-Screenshot statt Hochformat-Poster
    layout: LayoutInfo,
    pad: Dp,
    overline: String?,
    title: String,
    metaLines: List<String>,
    genres: List<String>,
    description: String?,
    actions: @Composable () -> Unit,
    improveHint: String? = null,
    onImprove: (() -> Unit)? = null
) {
    // Breite und Bildverhaeltnis fuer das Cover/Still:
    //  - Episoden (posterIsStill): breit 320, schmal 200, immer 16:9
    //  - Filme/Serien: breit 200, schmal 110, klassisches 2:3
    val coverW = if (posterIsStill) { if (layout.wide) 320.dp else 200.dp } else { if (layout.wide) 200.dp else 110.dp }
    // aspectRatio is width over height. A 110dp poster at 2/3 is 165dp tall, and a 320dp still at
    // 16/9 is 180dp tall.
    val coverRatio = if (posterIsStill) 16f / 9f else 2f / 3f

    // Info-Block (Overline/Titel/Meta/Genres): wiederverwendet neben dem Cover und in
    // voller Breite — nur der Modifier unterscheidet sich.
    val infoBlock: @Composable (Modifier) -> Unit = { m ->
        DetailScaffoldBody(overline, layout, title, metaLines, genres, m)
    }

    // Content-Block: etwas nach oben versetzt, seitlich um pad eingerueckt.
    Column(
        Modifier.offset(y = (-48).dp).padding(horizontal = pad),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // Wide episodes still show the 320dp still beside the text. Only the narrow episode case
        // drops the cover.
        if (!layout.wide && posterIsStill) {
            // Schmal und Episode: nur der Info-Block in voller Breite, ohne Cover.
            infoBlock(Modifier.fillMaxWidth().padding(top = 52.dp))
        } else {
            // Sonst: Cover links, Info-Block rechts daneben.
            Row(
                horizontalArrangement = Arrangement.spacedBy(16.dp),
                verticalAlignment = Alignment.Top
            ) {
                // The cover is drawn even when posterUrl is null, with the same fixed size.
                NetImage(
                    posterUrl,
                    Modifier.width(coverW).aspectRatio(coverRatio).clip(RoundedCornerShape(6.dp))
                )
                // weight(1f) gives the info block all the width left after the cover and the 16dp
                // gap.
                infoBlock(Modifier.weight(1f).padding(top = 52.dp))
            }
        }
        // The fixed gap keeps the action row clear of the taller of cover and info block.
        Spacer(Modifier.height(14.dp))
        // Aktions-Leiste: umbrechen statt ausreissen.
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) { DetailActions(actions) }
        // Beschreibung: 6 Zeilen, per Klick ein-/ausklappen.
        if (description != null) {
            // The flag is remembered per composition of this item, so collapsing starts over when
            // the item leaves and re-enters composition.
            var expanded by remember { mutableStateOf(false) }
            Text(
                description,
                style = MaterialTheme.typography.bodyMedium,
                maxLines = if (expanded) Int.MAX_VALUE else 6, overflow = TextOverflow.Ellipsis,
                modifier = Modifier.padding(top = 14.dp).clickable { expanded = !expanded }
            )
        }
        // Hinweiszeile mit Knopf, nur wenn der Aufrufer onImprove mitgibt.
        if (onImprove != null) {
            // The row exists only when onImprove is given. improveHint alone shows nothing.
            Row(
                Modifier.padding(top = 6.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start
            ) {
                // Without a hint the generic question "Etwas fehlt?" is used.
                Text(improveHint ?: "Etwas fehlt?", color = textMuted,
                    style = MaterialTheme.typography.bodySmall)
                // onImprove is passed straight through, so the caller decides what opens.
                TextButton(onClick = onImprove) {
                    // maxLines = 1 with softWrap off keeps the label on one line next to the hint.
                    Text("Details korrigieren", color = accent,
                        style = MaterialTheme.typography.labelLarge, maxLines = 1, softWrap = false,
                        modifier = Modifier.padding(start = 10.dp, end = 16.dp, top = 12.dp, bottom = 12.dp))
                }
            }
        }
    }
}

/**
 * Kopfbereich der Detailansicht: optionale Overline, Titel, Meta-Zeilen und Genre-Chips.
 */
@Composable
@OptIn(ExperimentalLayoutApi::class)
private fun DetailScaffoldBody(
    overline: String?,
    layout: LayoutInfo,
    title: String,
    metaLines: List<String>,
    genres: List<String>,
    modifier: Modifier,
) {
    // Children are spaced 6dp apart, so missing overline or genre rows leave no gap.
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(6.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // A null overline adds no row. An empty string still adds one.
        if (overline != null) {
            Text(
                text = overline,
                color = textMuted,
                style = MaterialTheme.typography.bodyMedium,
            )
        }
        // The wide layout uses the larger headline style, and both are bold.
        Text(
            text = title,
            style = if (layout.wide) MaterialTheme.typography.headlineMedium
            else MaterialTheme.typography.titleLarge,
            fontWeight = FontWeight.Bold,
        )
        // Each entry is its own Text row, and an empty list adds nothing.
        metaLines.forEach { line ->
            Text(
                text = line,
                color = textMuted,
                style = MaterialTheme.typography.bodyMedium,
            )
        }
        // An empty genre list drops the whole FlowRow.
        if (genres.isNotEmpty()) {
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // The chips have an empty click handler, so they only display the genre names.
                genres.forEach { g ->
                    AssistChip(
                        onClick = {},
                        label = { Text(g, style = MaterialTheme.typography.labelSmall) },
                    )
                }
            }
        }
    }
}

/** Slot-Wrapper für Action-Buttons innerhalb eines FlowRowScope. */
@Composable
private fun FlowRowScope.DetailActions(actions: @Composable () -> Unit) {
    // Calling the slot inside FlowRowScope makes each button it emits a separate flow child, so
    // the buttons wrap. The same name has a second overload below, picked by its argument list.
    actions()
}

/**
 * A read of value during composition subscribes the caller to changes of that state.
 */
private fun readExpanded(expandedState: MutableState<Boolean>): Boolean =
    expandedState.value

/**
 * Writing value triggers recomposition of every reader of that state.
 */
private fun writeExpanded(
    expandedState: MutableState<Boolean>,
    expanded: Boolean,
) {
    expandedState.value = expanded
}

/**
 * Cast section of the scaffold: a bold heading above a horizontal card row, both inset by pad.
 */
@Composable
private fun LazyItemScope.detailScaffoldCastColumn(pad: Dp, cast: List<CastMember>, castSeriesId: String?) {
  // Pulled up so the cast section overlaps the content above it
  Column(Modifier.offset(y = (-36).dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
    // The heading is padded itself, while the card row pads only its content, so the first card
    // lines up with the heading and can still scroll to the edge.
    Text("Besetzung", fontWeight = FontWeight.Bold, modifier = Modifier.padding(horizontal = pad, vertical = 6.dp))
    // Each PersonCard gets castSeriesId, which is null for films and set for series and their
    // episodes.
    NRow(contentPadding = PaddingValues(horizontal = pad), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
      // At most the first 30 cast members are shown
      items(cast.take(30)) { p -> PersonCard(p, castSeriesId, p.image) }
    }
  }
}

@Composable
private fun RowScope.playButtonContent(label: String) {
  // The icon has no content description, because the label text carries the meaning.
  Icon(Icons.Filled.PlayArrow, null)
  Spacer(Modifier.width(6.dp))
  Text(label)
}

@Composable
private fun RowScope.favoriteButtonContent(active: Boolean) {
  // Active uses the filled heart in the accent colour. Inactive uses the outline heart in white.
  Icon(if (active) Icons.Filled.Favorite else Icons.Filled.FavoriteBorder, null, tint = if (active) accent else Color.White)
  Spacer(Modifier.width(6.dp))
  Text(if (active) "Favorit" else "Favorisieren")
}

@Composable
private fun RowScope.watchedButtonContent(watched: Boolean) {
  // The check icon and its spacer appear only when watched, so the unwatched button is text only.
  if (watched) { Icon(Icons.Filled.Check, null, tint = accent); Spacer(Modifier.width(6.dp)) }
  Text(if (watched) "Gesehen" else "Als gesehen markieren")
}

/**
 * Reads the counter's value.
 */
private fun MutableState<Int>.readTick(): Int = value
/**
 * Writes the counter's value.
 */
private fun MutableState<Int>.writeTick(newValue: Int) { value = newValue }

// Action buttons of the video detail screen; the states are owned by the screen itself.
@Composable
private fun DetailActions(
    resumeAt: Double,
    app: AppState,
    video: Video,
    scope: CoroutineScope,
    favState: MutableState<Boolean>,
    watchedState: MutableState<Boolean>,
    isEpisode: Boolean,
    listDialogState: MutableState<Boolean>,
    listMessageState: MutableState<String?>,
) {
    // The property delegates read the states on each access, so a toggle that changes a state
    // recomposes the matching button.
    val isFav by favState
    val isWatched by watchedState
    // Declared as var through delegation, so the assignment below writes into the screen's
    // listDialog state.
    var showListDialog by listDialogState
    val listMessage by listMessageState

    // Example: resumeAt 90 gives "Weiter ab " plus formatClock(90), while 60 or 0 gives
    // "Abspielen". The click pushes the same Player screen either way.
    PlayButton(
        label = if (resumeAt > 60) "Weiter ab ${formatClock(resumeAt)}" else "Abspielen",
        onClick = { app.nav.push(Screen.Player(video.id)) },
    )
    // "Neu starten" appears exactly when the play button shows the resume label, under the same
    // threshold.
    if (resumeAt > 60) {
        NOutlinedButton(onClick = {
            // The progress is reset to zero before the player opens, so playback starts at the
            // beginning; a failed reset still opens the player.
            scope.launch { sendProgressAndPlay(app, video) }
        }) { Text("Neu starten") }
    }
    // isFav comes from the screen's state, and toggleFavorite receives that same state object.
    FavoriteButton(
        active = isFav,
        onClick = {
            // The marker flips only after the request succeeded; a failure leaves it unchanged.
            scope.launch { toggleFavorite(app, video, favState) }
        },
    )
    // toggleWatched receives the watched state, but the resume offer on the play button follows
    // v.watched.
    WatchedButton(
        watched = isWatched,
        onClick = {
            // As with favourites, the marker follows the server's answer.
            scope.launch { toggleWatched(app, video, watchedState) }
        },
    )
    // Both conditions are needed. A film with a seriesId or an episode without one shows no series
    // button.
    if (isEpisode && video.seriesId != null) {
        NOutlinedButton(onClick = { app.nav.push(Screen.Series(video.seriesId)) }) { Text("Zur Serie") }
    }
    if (isEpisode && video.nextEpisodeId != null) {
        // This button uses nav.replace instead of push, unlike the other navigation buttons here.
        NOutlinedButton(onClick = { app.nav.replace(Screen.Episode(video.nextEpisodeId)) }) { Text("Nächste Folge →") }
    }
    // Only opens the dialog. AddToListDialog is composed by VideoDetailContent while the flag is
    // true.
    NOutlinedButton(onClick = { showListDialog = true }) {
        Icon(Icons.Filled.Add, null, Modifier.size(14.dp), tint = textMuted)
        Text(" Liste")
    }
    // The safe call makes a missing user count as not admin.
    if (app.me?.isAdmin == true) {
        NOutlinedButton(onClick = { app.nav.push(Screen.AdminVideo(video.id)) }) { Text("Verwalten") }
    }
    // The last list result stays visible as a muted text at the end of the action row until a new
    // result replaces it.
    listMessage?.let { Text(it, color = textMuted, style = MaterialTheme.typography.bodySmall) }
}

// Content sections of the video detail scaffold.
private fun LazyListScope.videoDetailSections(video: Video, isEpisode: Boolean, app: AppState) {
    // All studios are joined into one comma-separated line, and the item is added only when at
    // least one exists.
    if (video.studios.isNotEmpty()) {
        item {
            Text(
                video.studios.joinToString(", "),
                color = textMuted,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
    // For films the item is added even when the description is null, and it then draws nothing.
    if (!isEpisode) {
        item {
            video.description?.let { Text(it, style = MaterialTheme.typography.bodyMedium) }
        }
    }
    // The id line is always added, after any studio and description items.
    item {
        Text("ID: ${video.id}", color = textMuted, style = MaterialTheme.typography.bodySmall)
    }
}

/**
 * Studio list section for the video detail screen, with one clickable line per studio.
 */
@Composable
private fun StudiosItem(video: Video, app: AppState) {
    val layout = LocalLayout.current
    // Inset by the layout's side padding to line up with the other sections.
    Column(Modifier.padding(horizontal = layout.sidePadding)) {
        Text("Studios", fontWeight = FontWeight.Bold)
        // Each name opens the People screen with the "studio" kind and the name as given. The
        // padding comes after clickable, so the touch area includes it.
        video.studios.forEach { st ->
            Text(
                st,
                color = textMuted,
                modifier = Modifier
                    .clickable { app.nav.push(Screen.People("studio", st)) }
                    .padding(vertical = 6.dp)
            )
        }
    }
}

/**
 * Similar titles for a film, requested with the "movie" kind and the video id.
 */
@Composable
private fun SimilarItem(video: Video) {
    SimilarRow("movie", video.id)
}

/**
 * File details, looked up by the video id alone.
 */
@Composable
private fun FileInfoItem(video: Video) {
    FileInfoSection(video.id)
}

// Closes the list dialog and keeps its result message.
private fun onListResult(
    listDialogShown: MutableState<Boolean>,
    listMessage: MutableState<String?>,
    msg: String
) {
    // Both states change in the same callback, so the dialog closes and the message shows in one
    // recomposition.
    listDialogShown.value = false
    listMessage.value = msg
}

// Content of the series' season row: one card per season, keyed by its id
private fun LazyListScope.seriesSeasonItems(s: Series, app: AppState) {
    // card is called with the item scope and the index for each season.
    val card = SeriesSeasonItem(s.seasons, s, app)
    // Season ids must be unique, because LazyList rejects duplicate keys.
    items(s.seasons.size, key = { s.seasons[it].id }) { i -> card(this, i) }
}

/**
 * Similar series as one list item, requested with the "series" kind and the series id.
 */
private fun LazyListScope.similarSeriesItem(s: Series) {
    item {
        SimilarRow("series", s.id)
    }
}

/**
 * Builds the season detail scaffold, with the episode list as extra items.
 */
@Composable
private fun seasonContent(layout: LayoutInfo, seriesId: String, app: AppState, se: Season) {
    // The first unwatched episode is pre-selected, otherwise the first in the list
    val firstOpen = se.episodes.firstOrNull { !it.watched } ?: se.episodes.firstOrNull()
    // The poster falls back to the series poster. The title is the season name, or "Specials" for
    // number 0, or "Staffel N". The single meta line is the year, when present, plus the episode
    // count.
    DetailScaffold(
        backdrop = se.series.backdropUrl,
        poster = se.posterUrl ?: se.series.posterUrl,
        false,
        overline = se.series.title,
        title = se.name ?: if (se.number == 0) "Specials" else "Staffel ${se.number}",
        metaLines = listOf(
            listOfNotNull(se.year?.toString(), "${se.episodes.size} Folgen")
                .joinToString(" \u00b7 ")
        ),
        genres = emptyList(),
        actions = {
            firstOpen?.let { ep ->
                PlayButton("Abspielen: Folge ${ep.episodeNumber}") {
                    // Starts the chosen episode directly in the player, not on its detail screen.
                    app.nav.push(Screen.Player(ep.id))
                }
            }
            se.prevSeason?.let { p ->
                NOutlinedButton(onClick = { app.nav.replace(Screen.Season(seriesId, p)) }) {
                    // Previous and next season use nav.replace, so stepping between seasons swaps
                    // this screen.
                    Text("\u2039 Staffel $p")
                }
            }
            se.nextSeason?.let { n ->
                NOutlinedButton(onClick = { app.nav.replace(Screen.Season(seriesId, n)) }) {
                    Text("Staffel $n \u203a")
                }
            }
        },
        description = se.description,
        null,
        extra = {
            item {
                // The heading is a separate item, so the episode rows below scroll independently
                // of it.
                Text("Folgen", modifier = Modifier.padding(horizontal = layout.sidePadding, vertical = 6.dp),
                    fontWeight = FontWeight.Bold)
            }
            items(se.episodes, key = { it.id }) { ep ->
                EpisodeRow(ep, MenuTarget(
                    "episode", ep.id, ep.title, seriesId = seriesId, seriesTitle = se.series.title,
                    seasonNumber = se.number, watched = ep.watched,
                ))
            }
        }
    )
}

/**
 * One episode line: a still with a play overlay, a progress bar and a watched badge on the left,
 * and the number, title, meta and description on the right.
 */
@Composable
fun EpisodeRow(ep: EpisodeBrief, menu: MenuTarget?) {
    // The row is built as a lambda taking a Modifier. WithItemMenu supplies that modifier, and
    // then() applies it before the padding, so the touch area covers the padded row.
    val app = LocalApp.current
    val layout = LocalLayout.current
    // Width of the episode still, wider on wide layouts.
    val stillW = if (layout.wide) 240.dp else 150.dp

    // Zeile mit Still links und Texten rechts; der Klick auf die Zeile kommt
    // von außen (Menü), der Play-Knopf auf dem Bild startet die Folge direkt.
    val row: @Composable (Modifier) -> Unit = { click ->
        Row(
            Modifier
                .fillMaxWidth()
                .then(click)
                .padding(horizontal = layout.sidePadding, vertical = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // The still box is 16:9. A 150dp width gives about 84dp of height, and all overlays
            // align inside it.
            Box(
                Modifier
                    .width(stillW)
                    .aspectRatio(16f / 9f)
                    .clip(RoundedCornerShape(4.dp))
            ) {
                NetImage(ep.stillUrl, Modifier.fillMaxSize())

                // This inner clickable consumes its own taps, so the play circle starts the player
                // while the rest of the row opens the episode.
                Box(
                    Modifier
                        .align(Alignment.Center)
                        .size(38.dp)
                        .clip(CircleShape)
                        .background(Color(0x99000000))
                        .clickable {
                            app.nav.push(Screen.Player(ep.id))
                        },
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(
                        Icons.Filled.PlayArrow,
                        contentDescription = "Abspielen",
                        tint = Color.White,
                    )
                }

                // A null duration counts as 0.0, which hides the bar.
                val total = ep.durationSeconds ?: 0.0
                // The bar needs both a positive position and a positive duration. Example: 600 of
                // 2400 seconds draws a quarter of the bar.
                if (ep.positionSeconds > 0.0 && total > 0.0) {
                    LinearProgressIndicator(
                        progress = { (ep.positionSeconds / total).toFloat() },
                        modifier = Modifier
                            .align(Alignment.BottomStart)
                            .fillMaxWidth()
                            .height(3.dp),
                        color = accent,
                        trackColor = Color(0x55FFFFFF),
                    )
                }

                // The badge sits at the still's top right corner, 4dp in from the edge.
                if (ep.watched) {
                    WatchedBadge(
                        Modifier
                            .align(Alignment.TopEnd)
                            .padding(4.dp)
                    )
                }
            }

            // weight(1f) gives the text column all the width beside the still and the 12dp gap.
            Column(Modifier.weight(1f)) {
                // Example: episode 3 titled "Pilot" reads "3. Pilot", cut to two lines.
                Text(
                    "${ep.episodeNumber}. ${ep.title}",
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
                // When both duration and air date are missing, the join gives an empty string and
                // an empty Text row is still drawn.
                val meta = listOfNotNull(formatDuration(ep.durationSeconds), ep.aired)
                    .joinToString(" · ")
                Text(meta, style = MaterialTheme.typography.bodySmall, color = textMuted)
                // A null description adds no row. Otherwise it is cut to 3 lines on wide layouts
                // and 2 on narrow ones.
                ep.description?.let {
                    Text(
                        it,
                        style = MaterialTheme.typography.bodySmall,
                        color = textMuted,
                        maxLines = if (layout.wide) 3 else 2,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
        }
    }

    // Tapping the row opens the episode; with a menu target a long press opens its menu.
    WithItemMenu(menu, onClick = { app.nav.push(Screen.Episode(ep.id)) }) { click ->
        row(click)
    }
}
