package de.beltevia.media.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.rememberComposableLambda
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.sourceInformationMarkerEnd
import androidx.compose.runtime.sourceInformationMarkerStart
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Modifier
import de.beltevia.media.AppState
import de.beltevia.media.api.CatalogItem
import de.beltevia.media.api.RecoRow

/**
 * Renders one recommendation row per lazy-list index. Each element of items must be a RecoRow, or
 * the cast throws.
 */
class RecommendationsItemContent(private val items: List<Any?>, private val app: AppState): Function4<LazyItemScope, Int, Composer, Int, Unit> {

    @Composable
    override operator fun invoke(scope: LazyItemScope, index: Int, composer: Composer, changed: Int) {
        var `$dirty` = changed
        sourceInformation(composer, "C178@8834L22:LazyDsl.kt#428nma")
        // A zero bit pair means the caller did not say whether scope changed, so it is compared
        // here: 4 marks changed, 2 unchanged.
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
            traceEventStart(802480018, `$dirty`, -1, "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:178)")
        }
        val row = items[index] as RecoRow
        // Paired with endReplaceGroup below, and both sit inside the non-skipping branch.
        composer.startReplaceGroup(1983168681)
        sourceInformation(composer, "CN(row)*408@25309L19,408@25330L239,408@25270L299:BrowseScreens.kt#8oxvxh")
        val title = row.title
        val rowItems = row.items
        // Click handler is cached and only rebuilt when the row changes
        sourceInformationMarkerStart(composer, -1182951838, "CC(remember):BrowseScreens.kt#9igjgp")
        val invalid = composer.changedInstance(row)
        val cached = composer.rememberedValue()
        // Composer.Empty marks a slot with nothing stored yet, so the first pass always builds a
        // handler.
        val remembered: Any? = if (!invalid && cached !== Composer.Empty) {
            cached
        } else {
            val value: Function1<Any?, Unit> = { openAlbumActions(row) }
            composer.updateRememberedValue(value)
            value
        }
        val onClick = remembered as Function1<Any?, Unit>
        sourceInformationMarkerEnd(composer)
        SectionRow(title, rowItems,
            onClick, null,
            rememberComposableLambda(-349817089, true, { catRaw: Any?, itemComposer: Composer, _: Int ->
            sourceInformation(itemComposer, "C(_:t)413@25414L22,411@25512L238:BrowseScreens.kt#8oxvxh")
                // Items that are not CatalogItem render nothing in the row.
                val c = catRaw as? CatalogItem ?: return@rememberComposableLambda
            // Ids prefixed "ra:" get the album poster card. All others get a plain recommendation
            // card.
            val isAlbum = c.idKey.startsWith("ra:")
            if (isAlbum) {
            PosterCard(
                title = c.title,
                meta = c.id,
                posterUrl = c.artUrl,
                watched = false,
                modifier = Modifier as Modifier,
                isAlbum = true,
                onPlay = { openFirstTrack(c, app) },
                onAltPlay = { albumToPlaylist(c, app) },
                onOpen = { app.nav.push(Route.AlbumDetail(c).holder) },
                onSelect = { app.nav.push(Route.AlbumDetail(c).holder) },
            ) } else {
                RecommendationCard(c, null, onOpen = { app.nav.push(screen(c)) })
            } }, composer, 54) as Function3<Any?, Composer, Int, Unit>, composer, 24576, 8)
        composer.endReplaceGroup()
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    } 
    }
}
