package de.beltevia.media

import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.application
import androidx.compose.ui.window.rememberWindowState

fun main() = application {
    val windowState = rememberWindowState(
        size = DpSize(1280.dp, 760.dp),
    )
    
    // Closing this window exits the whole application.
    Window(
        onCloseRequest = ::exitApplication,
        title = "media",
        state = windowState,
    ) {
        App()
    }
}
