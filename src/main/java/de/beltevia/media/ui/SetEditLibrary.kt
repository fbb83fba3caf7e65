/*
 * Returns a callback that, when invoked, puts the given library into the edit state.
 */
package de.beltevia.media.ui

import androidx.compose.runtime.MutableState
import de.beltevia.media.api.AdminLibrary

@Suppress("FunctionName")
internal fun SetEditLibrary(editState: MutableState<AdminLibrary?>, l: AdminLibrary): () -> Unit = {
    editState.value = l
}
