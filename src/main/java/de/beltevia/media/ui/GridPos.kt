package de.beltevia.media.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** Aktuelle Seite und Gesamtzahl als Compose-State. */
class GridPos {
    /**
     * Writes to either property recompose every composable reading it.
     */
    var page by mutableStateOf(0)
    var total by mutableStateOf(1)
}
