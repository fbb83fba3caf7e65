package de.beltevia.media.ui

import de.beltevia.media.AppState
import de.beltevia.media.api.Library
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

// Library-order helpers for the LibraryOrderSection composable: moving a
// library up or down in the list and handing the new order to the save step.

/**
 * Moves the library at [i] to position [j] and saves the new order.
 * Does nothing while a save is busy or when [j] is out of range.
 */
private fun moveLibrary(busy: MutableState<Boolean>,
                        libs: MutableState<List<Library>>,
                        scope: CoroutineScope,
                        error: MutableState<String>,
                        app: AppState,
                        i: Int,
                        j: Int) {
    if (libraryOrderSectionBusy(busy)) return
    if (j < 0 || j >= libraryOrderSectionLibs(libs).size) return
    val reordered = libraryOrderSectionLibs(libs).toMutableList().apply {
        // Removing first and then inserting at j gives j its final meaning: with [A, B, C], i = 2
        // and j = 1 leaves [A, B] and then [A, C, B]. i is not range-checked, so an index outside
        // the list makes removeAt throw.
        val moved = removeAt(i)
        add(j, moved)
    }
    saveLibraryOrder(scope, busy, error, libs, app, reordered.map { it.id }, reordered)
}

/**
 * At the first entry j becomes -1, so the range check turns this into a no-op.
 */
private fun moveLibraryUp(i: Int, busy: MutableState<Boolean>,
                          libs: MutableState<List<Library>>,
                          scope: CoroutineScope,
                          error: MutableState<String>,
                          app: AppState) = moveLibrary(busy, libs, scope, error, app, i, i - 1)

/**
 * At the last entry j equals the list size and is rejected, so nothing moves.
 */
private fun moveLibraryDown(i: Int, busy: MutableState<Boolean>,
                            libs: MutableState<List<Library>>,
                            scope: CoroutineScope,
                            error: MutableState<String>,
                            app: AppState) = moveLibrary(busy, libs, scope, error, app, i, i + 1)
