/*
 * Shows the admin page for request limits: a form for the default movie and series limits and the
 * day window, a list of users, and a dialog with one user's own limits. The form fields start from
 * the loaded limits. Saving them goes through saveWishLimits. The user dialog saves through
 * sendUserLimits. Both calls run in this screen's coroutine scope and receive tick, the counter
 * that keys both loads. quotaText turns a user's Quota into a usage line.
 */
package de.beltevia.media.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import de.beltevia.media.api.Quota
import de.beltevia.media.api.QuotaPart
import de.beltevia.media.api.WishLimits
import de.beltevia.media.api.WishUser
import de.beltevia.media.textMuted
import kotlinx.coroutines.launch

/** Verbrauch eines Nutzers im laufenden Zeitraum, z. B. „1/5 Filme · 0/2 Serien in 7 Tagen“. */
fun quotaText(q: Quota): String {
    // An unlimited quota returns before the movie and series parts are read, so their values don't
    // matter in that case.
    if (q.unlimited) return "ohne Limit"
    // A null limit means no cap for that kind and shows as ∞. For example, used 1 with limit 5
    // gives "1/5", and used 1 with limit null gives "1/∞".
    fun part(p: QuotaPart) = "${p.used}/${p.limit?.toString() ?: "∞"}"
    // Worked case: movie 1/5, series 0/null and days 7 give "1/5 Filme · 0/∞ Serien in 7 Tagen".
    return "${part(q.movie)} Filme · ${part(q.series)} Serien in ${q.days} Tagen"
}

/** Admin: Standard-Limits für Anfragen und Limits einzelner Nutzer. */
@Composable
fun AdminRequestLimitsScreen() {
    val app = LocalApp.current
    val scope = rememberCoroutineScope()
    // Reload counter. Both loads below use its value as a key, so one increment refetches limits
    // and users together.
    val tick = remember { mutableStateOf(0) }
    // Status text shown under the save button. Null shows nothing.
    val info = remember { mutableStateOf<String?>(null) }
    // The user whose limits dialog is open. Setting it to null closes the dialog.
    val editUser = remember { mutableStateOf<WishUser?>(null) }
    // Each load is keyed on the tick value plus its own name, which keeps the two loads apart even
    // though they share the counter.
    val limits = rememberLoad(tick.value, "limits") { app.api.get<WishLimits>("/api/admin/wishes/limits") }
    val users = rememberLoad(tick.value, "users") { app.api.get<List<WishUser>>("/api/admin/wishes/users") }
    LoadableContent(limits) { l ->
        val movie = remember(l) { mutableStateOf(l.movie.toString()) }
        val series = remember(l) { mutableStateOf(l.series.toString()) }
        val days = remember(l) { mutableStateOf(l.days.toString()) }
        Page("Grenzen & Statistik", "Wie viele Anfragen jeder Nutzer pro Zeitraum stellen darf.") {
            item {
                Padded {
                    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            OutlinedTextField(movie.value, { movie.value = it }, label = { Text("Filme") },
                                singleLine = true, modifier = Modifier.weight(1f))
                            OutlinedTextField(series.value, { series.value = it }, label = { Text("Serien") },
                                singleLine = true, modifier = Modifier.weight(1f))
                            OutlinedTextField(days.value, { days.value = it }, label = { Text("pro Tage") },
                                singleLine = true, modifier = Modifier.weight(1f))
                        }
                        // The helper gets the state holders, not their values, so it reads the
                        // current text and can write info and tick.
                        Button(onClick = {
                            scope.launch { saveWishLimits(app, movie, series, days, tick, info) }
                        }) { Text("Speichern") }
                        info.value?.let { Text(it, color = textMuted) }
                    }
                }
            }
            item {
                Padded { Text("Nutzer (antippen für eigene Limits)", style = MaterialTheme.typography.titleMedium) }
            }
            // While users.data is null the user section stays empty, and the limits form above
            // still shows.
            val list = users.data.orEmpty()
            // Rows are keyed by user id so they keep their identity across reloads. WishUserItem
            // receives the whole list, the index and editUser, the state that opens the dialog.
            items(list.size, key = { list[it].id }) { i -> WishUserItem(list, i, editUser) }
        }
    }
    // The dialog sits outside LoadableContent, so it does not depend on the state of the limits
    // load.
    editUser.value?.let { u ->
        val m = remember(u) { mutableStateOf(u.movieLimit?.toString() ?: "") }
        val s = remember(u) { mutableStateOf(u.seriesLimit?.toString() ?: "") }
        AlertDialog(
            onDismissRequest = { editUser.value = null },
            title = { Text(u.email) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text("Leer = Standard, -1 = unbegrenzt.", color = textMuted)
                    OutlinedTextField(m.value, { m.value = it }, label = { Text("Filme") }, singleLine = true,
                        modifier = Modifier.fillMaxWidth())
                    OutlinedTextField(s.value, { s.value = it }, label = { Text("Serien") }, singleLine = true,
                        modifier = Modifier.fillMaxWidth())
                }
            },
            confirmButton = {
                Button(onClick = {
                    editUser.value = null
                    scope.launch { sendUserLimits(app, u, m, s, tick) }
                }) { Text("Speichern") }
            },
            dismissButton = { TextButton(onClick = { editUser.value = null }) { Text("Abbrechen") } },
        )
    }
}
