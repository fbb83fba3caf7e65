/*
 * Renders the person pages of the media app. PersonScreen loads a PersonDetail by TMDB id and lays
 * it out in a single lazy grid: a header, per-kind sections of catalog titles with role text,
 * guest-episode rows, and a capped list of requestable titles. PersonLookupScreen resolves a name,
 * optionally with TVDB person and series ids, to a PersonRef. It then replaces itself in
 * navigation with either the person page or a name search. SimilarRow loads similar titles for a
 * kind and id and draws nothing until a non-empty list arrives. day formats header dates, and
 * similarRowOpen builds the push action for a catalog item.
 */
package de.beltevia.media.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import de.beltevia.media.AppState
import de.beltevia.media.Screen
import de.beltevia.media.textMuted
import de.beltevia.media.api.CatalogItem
import de.beltevia.media.api.PersonDetail
import de.beltevia.media.api.PersonRef
import kotlinx.coroutines.CancellationException

/** ISO-Datum (JJJJ-MM-TT) als „T.M.JJJJ“; andere Formate bleiben unverändert. */
private fun day(iso: String?): String? {
    // A null date passes through as null, so callers can chain ?.let and listOfNotNull drops that
    // part.
    if (iso == null) return null
    // Exactly three dash-separated parts are reformatted day first, with leading zeros dropped by
    // toInt. For example, "1975-03-07" becomes "7.3.1975", while "1975-03" has only two parts and
    // is returned as given.
    val p = iso.split("-")
    return if (p.size == 3) "${p[2].toInt()}.${p[1].toInt()}.${p[0]}" else iso
}

/**
 * Darsteller-Seite (TMDB-Person). Zeigt Biografie, alle Rollen in der Mediathek,
 * Gastauftritte und die Filme/Serien, in denen die Person zu sehen ist, die es
 * in Beltevia Media aber noch NICHT gibt und die man anfragen kann.
 */
@Composable
fun PersonScreen(tmdbId: Int) {
    val app = LocalApp.current
    val layout = LocalLayout.current
    // The tmdbId is passed both as the key to rememberLoad and into the request path.
    val st = rememberLoad(tmdbId) {
        app.api.get<PersonDetail>("/api/persons/$tmdbId")
    }
    LoadableContent(st) { p ->
        val movies = p.items.filter { it.kind == "movie" }
        val series = p.items.filter { it.kind == "series" }
        // allRequests starts false and only turns true through the button further down; there is
        // no way back to the short list.
        var allRequests by remember { mutableStateOf(false) }
        // Up to 30 requestable entries are shown until expanded. With 45 entries, 30 rows appear
        // plus a button reading "Alle 45 anzeigen".
        val requests = if (allRequests) p.requestable else p.requestable.take(30)

        // Column count comes from the current layout width, and every full-width row uses
        // maxLineSpan so it fills a whole grid line.
        LazyVerticalGrid(
            columns = gridCells(layout.widthDp),
            contentPadding = PaddingValues(layout.sidePadding),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            modifier = Modifier.fillMaxSize(),
        ) {
            item(span = { GridItemSpan(maxLineSpan) }) { PersonHeader(p) }

            // Both sections share the same roles map. The click lambda calls
            // PersonScreenClick(app, c) and immediately invokes the action it returns.
            section("Filme in Beltevia Media", movies, p.roles) { c -> PersonScreenClick(app, c)() }
            section("Serien in Beltevia Media", series, p.roles) { c -> PersonScreenClick(app, c)() }
            if (p.episodes.isNotEmpty()) {
                item(span = { GridItemSpan(maxLineSpan) }) { Heading("Folgen mit Gastauftritt (${p.episodes.size})") }
                val episodeItem = PersonScreenEpisodeItem(p.episodes, app, layout)
                // Lazy grid keys must be unique across the whole grid. That is why episodes use an
                // "e" prefix, requestable titles an "r" prefix, and sections kind plus id.
                items(p.episodes.size, key = { "e" + p.episodes[it].id }, span = { GridItemSpan(maxLineSpan) }) { i ->
                    episodeItem(this, i)
                }
            }
            // The empty-state text appears only when all three lists are empty; requestable titles
            // can still follow it.
            if (movies.isEmpty() && series.isEmpty() && p.episodes.isEmpty()) {
                item(span = { GridItemSpan(maxLineSpan) }) {
                    Text("In Beltevia Media gibt es noch nichts mit ${p.name}.", color = textMuted)
                }
            }

            // ── NICHT in der Mediathek, aber anfragbar ─────────────────────
            if (p.requestable.isNotEmpty()) {
                item(span = { GridItemSpan(maxLineSpan) }) {
                    Column {
                        Heading("Nicht in Beltevia Media – anfragbar (${p.requestable.size})")
                        Text("Antippen öffnet den Titel unter „Anfragen“, dort kannst du ihn anfragen.",
                            color = textMuted, style = MaterialTheme.typography.bodySmall)
                    }
                }
                // Unlike episodes, requestable rows take no span, so they fill single grid cells
                // side by side.
                items(requests, key = { "r" + it.mediaType + it.tmdbId }, contentType = PersonScreenNullContentType) { r ->
                    RequestRow(r, app)
                }
                // The show-all button appears only when the list was actually cut at 30.
                if (requests.size < p.requestable.size) {
                    item(span = { GridItemSpan(maxLineSpan) }) {
                        NOutlinedButton({ allRequests = true }) { Text("Alle ${p.requestable.size} anzeigen") }
                    }
                }
            }
        }
    }
}

/** Überschrift für die Person-Bereiche. */
@Composable
private fun Heading(text: String) {
    // The top padding separates each section heading from the content above it.
    Text(text, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium,
        modifier = Modifier.padding(top = 12.dp))
}

/** Rasterbereich mit Überschrift und Poster-Karten samt Rolle; leere Listen werden übersprungen. */
private fun LazyGridScope.section(
    title: String,
    list: List<CatalogItem>,
    roles: Map<String, String>,
    open: (CatalogItem) -> Unit,
) {
    // An empty list adds neither heading nor items, so no "(0)" heading ever appears.
    if (list.isEmpty()) return
    item(span = { GridItemSpan(maxLineSpan) }) { Heading("$title (${list.size})") }
    items(list, key = { it.kind + it.id }) { c ->
        Column {
            GridPosterCard(
                c.title, meta(c), c.posterUrl, c.watched,
                menu(c), seriesCounts(c), { open(c) },
            )
            // Role text is shown only when the roles map has an entry for this item's id.
            roles[c.id]?.let {
                Text(it, color = textMuted, maxLines = 2, overflow = TextOverflow.Ellipsis,
                    style = MaterialTheme.typography.labelSmall)
            }
        }
    }
}

/** Kopf: Foto, Biografie, Lebensdaten. */
@Composable
private fun PersonHeader(p: PersonDetail) {
    val layout = LocalLayout.current
    var expanded by remember { mutableStateOf(false) }
    // Missing parts are dropped and the rest joined with " · ". For example, birthday
    // "1950-01-02", deathday "2010-05-06" and age 60 give "geboren am 2.1.1950 · gestorben am
    // 6.5.2010 · im Alter von 60 Jahren". The age wording depends only on whether deathday is
    // non-null.
    val life = listOfNotNull(
        day(p.birthday)?.let { b -> "geboren am $b" },
        day(p.deathday)?.let { d -> "gestorben am $d" },
        // Alter – „im Alter von …", wenn schon gestorben
        p.age?.let { a -> if (p.deathday != null) "im Alter von $a Jahren" else "$a Jahre" },
    )
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Row(horizontalArrangement = Arrangement.spacedBy(16.dp)) {
            // The photo is 180 dp wide on wide layouts and 110 dp otherwise, with its height fixed
            // by the 2:3 ratio.
            NetImage(
                p.photoUrl,
                modifier = Modifier
                    .width(if (layout.wide) 180.dp else 110.dp)
                    .aspectRatio(2f / 3f)
                    .clip(RoundedCornerShape(6.dp)),
            )
            // weight(1f) gives the text column all the row width left beside the photo.
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Text(p.name, fontWeight = FontWeight.Bold, style = if (layout.wide)
                    MaterialTheme.typography.headlineMedium else MaterialTheme.typography.titleLarge)
                p.department?.let { Text(it, color = textMuted) }
                if (life.isNotEmpty()) Text(life.joinToString(" · "),
                    style = MaterialTheme.typography.bodyMedium)
            }
        }
        // The biography is cut to 8 lines with an ellipsis, and tapping it toggles between that
        // and unlimited lines.
        if (p.biography != null)
            Text(
                p.biography, style = MaterialTheme.typography.bodyMedium,
                maxLines = if (expanded) Int.MAX_VALUE else 8,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.clickable { expanded = !expanded },
            )
        else
            Text("Zu dieser Person gibt es noch keine deutsche Beschreibung.",
                color = textMuted, style = MaterialTheme.typography.bodyMedium)
    }
}

/**
 * Der Darsteller wird anhand des Namens (+ TVDB-Person und Serie) aufgelöst und
 * zur Person-Seite geleitet; findet sich keine Person, bleibt es bei der Suche
 * nach dem Namen.
 */
@Composable
fun PersonLookupScreen(name: String, tvdbPersonId: Int?, seriesId: String?) {
    val app = LocalApp.current
    // The effect is keyed on all three parameters, so a change to any of them cancels the running
    // lookup and starts a new one.
    LaunchedEffect(name, tvdbPersonId, seriesId) {
        // Any failure of the resolve call is treated like "no person found", so navigation falls
        // back to the name search; a cancelled lookup (screen left) navigates nowhere.
        val ref = try {
            app.api.get<PersonRef>("/api/persons/resolve",
                "name" to name, "tvdb_person_id" to tvdbPersonId, "series_id" to seriesId)
        } catch (e: Throwable) { if (e is CancellationException) throw e; null }
        // The fallback opens Screen.People with the type "person" and the original name.
        app.nav.replace(if (ref != null) Screen.Person(ref.tmdbId) else Screen.People("person", name))
    }
    // Only a centered spinner is drawn, until the navigation call above leaves this screen.
    Box(Modifier.fillMaxSize(), Alignment.Center) { CircularProgressIndicator() }
}

/** Zeile mit ähnlichen Filmen/Serien; bleibt leer, solange nichts geladen oder gefunden ist. */
@Composable
fun SimilarRow(kind: String, id: String) {
    val app = LocalApp.current
    val layout = LocalLayout.current
    // Any load failure is turned into an empty list, so a failed request hides the row instead of
    // showing an error.
    val st = rememberLoad("similar", kind, id) {
        runCatching { app.api.get<List<CatalogItem>>("/api/similar/$kind/$id") }.getOrDefault(emptyList())
    }
    // Null data means nothing has loaded yet; both that and an empty list return before any
    // heading is drawn.
    val items = st.data ?: return
    if (items.isEmpty()) return
    // The item content is rebuilt only when the list or the app state changes.
    val content = remember(items, app) { SimilarRowItemContent(items, app) }
    Column(Modifier.padding(top = 8.dp)) {
        // Any kind other than "movie" gets the series heading.
        Text(if (kind == "movie") "Ähnliche Filme" else "Ähnliche Serien", fontWeight = FontWeight.Bold,
            modifier = Modifier.padding(horizontal = layout.sidePadding, vertical = 6.dp))
        NRow(
            contentPadding = PaddingValues(horizontal = layout.sidePadding),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // Keyed by catalog id; the content type is left null for every item.
            val keyOf = SimilarRowKeyLambda({ (it as CatalogItem).id }, items)
            // When keyOf yields null for an entry, its index is used as the key instead.
            items(items.size, key = { keyOf(it) ?: it }, contentType = SimilarRowContentTypeLambda(SimilarRowNullContentType, items)) { i ->
                with(content) { Item(i) }
            }
        }
    }
}

/** Öffnet den Detail-Screen eines ähnlichen Titels. */
internal fun similarRowOpen(app: AppState, c: CatalogItem): () -> Unit = { app.nav.push(screen(c)) }
