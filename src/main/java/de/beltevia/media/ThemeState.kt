package de.beltevia.media

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color

// Laufzeit-Akzent als Compose-State; Lesestellen werden bei Änderung neu komponiert.
object ThemeState {
    /**
     * Starts with the first entry's third component, so THEMES must not be empty.
     */
    var accent by mutableStateOf(THEMES[0].third)
}
