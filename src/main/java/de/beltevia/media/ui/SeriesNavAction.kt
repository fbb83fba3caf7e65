/*
 * Navigation callback that opens the admin metadata screen for one series, passing its id and
 * title.
 */
package de.beltevia.media.ui

import de.beltevia.media.AppState
import de.beltevia.media.Screen
import de.beltevia.media.api.SeriesAdmin

internal class SeriesNavAction(
    private val app: AppState,
    private val s: SeriesAdmin,
) : () -> Unit {
    override fun invoke() {
        app.nav.push(Screen.AdminMetaSeries(s.id, s.title))
    }
}
