/*
 * Starts a Compose Desktop application with one maximized window and sends two back-navigation
 * inputs, Escape key-down and the mouse's fourth button, to BackDispatcher.back(). The window and
 * its state are exposed through composition locals so App() and its descendants can read them. The
 * global mouse listener is added once and removed when the composition leaves.
 */
package de.beltevia.media

import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.WindowPlacement
import androidx.compose.ui.window.application
import androidx.compose.ui.window.rememberWindowState
import androidx.compose.ui.window.Window
import java.awt.AWTEvent
import java.awt.Dimension
import java.awt.Toolkit
import java.awt.event.AWTEventListener
import java.awt.event.MouseEvent
import javax.imageio.ImageIO
import javax.swing.SwingUtilities

fun main() = application {
    val state = rememberWindowState(
        placement = WindowPlacement.Maximized,
        width = 1280.dp,
        height = 800.dp,
    )
    // On Escape key-down the handler returns back()'s result, so the key counts as consumed only
    // when back() reports it handled. Every other key returns false and is passed on.
    Window(
        onCloseRequest = ::exitApplication,
        state = state,
        title = "Beltevia Media",
        onKeyEvent = { e ->
            if (e.type == KeyEventType.KeyDown && e.key == Key.Escape) BackDispatcher.back() else false
        },
    ) {
        window.minimumSize = Dimension(800, 560)

        // mapNotNull drops any size whose resource is missing or unreadable, so this list can hold
        // fewer than six icons or none at all.
        window.iconImages = listOf(16, 32, 48, 64, 128, 256).mapNotNull { size ->
            Thread.currentThread().contextClassLoader
                .getResourceAsStream("icons/beltevia-media-$size.png")
                ?.use { ImageIO.read(it) }
        }

        DisposableEffect(Unit) {
            // Releasing the mouse "back" button (button 4) navigates back.
            val listener = AWTEventListener { ev ->
                if (ev is MouseEvent && ev.id == MouseEvent.MOUSE_RELEASED && ev.button == 4) {
                    // AWT delivers this listener's events outside Compose's key handling, and
                    // invokeLater defers back() until the current mouse event has finished
                    // dispatching.
                    SwingUtilities.invokeLater {
                        BackDispatcher.back()
                    }
                }
            }
            Toolkit.getDefaultToolkit().addAWTEventListener(listener, AWTEvent.MOUSE_EVENT_MASK)
            onDispose { Toolkit.getDefaultToolkit().removeAWTEventListener(listener) }
        }

        CompositionLocalProvider(
            LocalAppWindow provides window,
            LocalAppWindowState provides state,
        ) {
            App()
        }
    }
}
