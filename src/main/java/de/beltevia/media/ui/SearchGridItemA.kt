package de.beltevia.media.ui

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.sourceInformationMarkerEnd
import androidx.compose.runtime.sourceInformationMarkerStart
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import de.beltevia.media.AppState
import de.beltevia.media.api.CatalogItem

/**
 * Renders one search result per grid index. Each element of items must be a CatalogItem, or the
 * cast throws.
 */
class SearchGridItemA(private val items: List<Any?>, private val app: AppState): Function4<LazyGridItemScope, Int, Composer, Int, Unit> {

    @Composable
    override operator fun invoke(scope: LazyGridItemScope, index: Int, composer: Composer, changed: Int) {
        var `$dirty` = changed
        sourceInformation(composer, "C539@23988L22:LazyGridDsl.kt#7791vq")
        // A zero bit pair means the caller left scope's change state open, so it is checked here:
        // 4 changed, 2 unchanged.
        if ((changed and 6) == 0) {
          `$dirty` = `$dirty` or if (composer.changed(scope)) 4 else 2
        }
        if ((changed and 48) == 0) {
          `$dirty` = `$dirty` or if (composer.changed(index)) 32 else 16
        }
        // Skips only when scope and index both read as unchanged and the composer allows skipping.
        if ((`$dirty` and 147) == 146 && composer.skipping) {
          composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
            traceEventStart(-1117249557, `$dirty`, -1, "androidx.compose.foundation.lazy.grid.items.<anonymous> (LazyGridDsl.kt:539)")
        }
        val c = items[index] as CatalogItem
        composer.startReplaceGroup(330882045)
        sourceInformation(composer, "CN(c)*358@21938L28,358@21836L130:BrowseScreens.kt#8oxvxh")
        val title = c.title
        val metaText = meta(c)
        val posterUrl = c.posterUrl
        val watched = c.watched
        val target = menu(c)
        val counts = seriesCounts(c)
        // Click handler is cached and only rebuilt when app or item change
        sourceInformationMarkerStart(composer, -266417888, "CC(remember):BrowseScreens.kt#9igjgp")
        // The non-short-circuit or makes both changedInstance calls run on every pass, so both
        // values are compared and stored each time.
        val invalid = composer.changedInstance(app) or composer.changedInstance(c)
        val cached = composer.rememberedValue()
        // Composer.Empty means no handler is stored yet, so the first pass always builds one.
        val remembered: Any? = if (!invalid && cached !== Composer.Empty) {
            cached
        } else {
            val value: Function0<Unit> = SearchPosterActionA(app, c)
            composer.updateRememberedValue(value)
            value
        }
        val onClick = remembered as Function0<Unit>
        sourceInformationMarkerEnd(composer)
        GridPosterCard(title, metaText, posterUrl, watched, target, counts, onClick, composer, 0, 0)
        composer.endReplaceGroup()
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
    }
}
