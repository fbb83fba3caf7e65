package de.beltevia.media

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.awt.ComposeWindow
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.window.WindowPlacement
import androidx.compose.ui.window.WindowState

import java.awt.Component
import java.awt.Container
import java.awt.Cursor
import java.awt.Desktop
import java.awt.FileDialog
import java.awt.Frame
import java.awt.Point
import java.awt.Toolkit
import java.awt.datatransfer.StringSelection
import java.awt.image.BufferedImage
import java.io.File
import java.net.URI

import javax.swing.Timer

import kotlin.system.exitProcess

/** Das ComposeWindow der App, für Vollbild, Dateidialog und Cursor. */
val LocalAppWindow = staticCompositionLocalOf<ComposeWindow?> { null }

/** Der WindowState des App-Fensters; der Player schaltet darüber ins Vollbild. */
val LocalAppWindowState = staticCompositionLocalOf<WindowState?> { null }

fun createStore(): KeyValueStore = PrefsStore()

fun deviceCaps(): DeviceCaps = DeviceCaps(
    videoCodecs = setOf("h264", "hevc", "vp9", "av1", "mpeg4", "mpeg2video", "vc1"),
    audioCodecs = setOf("aac", "mp3", "ac3", "eac3", "dts", "truehd", "flac", "opus", "vorbis", "pcm_s16le", "pcm_s24le"),
    containers = setOf("mp4", "m4v", "mkv", "webm", "mov", "avi", "ts", "m2ts"),
    tenBit = true,
)

// Geräteart aus -Dnapcus.geraet (phone/tablet); ohne Angabe Desktop.
@Composable
fun rememberDeviceKind(): DeviceKind =
    when (System.getProperty("beltevia.geraet")) {
        "phone" -> DeviceKind.PHONE
        "tablet" -> DeviceKind.TABLET
        else -> DeviceKind.DESKTOP
    }
fun getAppVersionName(): String = System.getProperty("beltevia.version.name") ?: "dev"
/**
 * A missing or non-numeric property gives 0.
 */
fun getAppVersionCode(): Int = System.getProperty("beltevia.version.code")?.toIntOrNull() ?: 0
fun getPlatformName(): String = System.getProperty("os.name") ?: "Windows"

fun openExternalUrl(url: String) {
    // Invalid URIs or a missing browse action are swallowed silently.
    runCatching { Desktop.getDesktop().browse(URI(url)) }
}

fun copyToClipboard(text: String) {
    // No owner is passed, so the app is not notified when the clipboard content is replaced.
    Toolkit.getDefaultToolkit().systemClipboard.setContents(StringSelection(text), null)
}

/** Der Desktop aktualisiert sich nicht selbst. */
val supportsSelfUpdate: Boolean = false

/** Im Store-Build gibt es kein Update-Manifest. */
fun isStoreBuild(): Boolean = System.getProperty("beltevia.store") == "true"

fun getUpdateManifest(): String? = if (isStoreBuild()) null else "/app/windows.json"

suspend fun installUpdate(
    url: String,
    sha256: String?,
    onProgress: (Float) -> Unit,
): String? = "Nicht unterstützt"

@Composable
fun PlatformBackHandler(enabled: Boolean, onBack: () -> Unit) {
    val e = rememberUpdatedState(enabled)
    val b = rememberUpdatedState(onBack)
    DisposableEffect(Unit) {
        // Registered once; the lambdas read the updated states, so new enabled or onBack values
        // take effect without re-registering.
        val token = BackDispatcher.add({ e.value }, { b.value() })
        onDispose { BackDispatcher.remove(token) }
    }
}

/**
 * Vollbild während der Wiedergabe: zuerst natives randloses Vollbild, sonst WindowPlacement.Fullscreen.
 * Beim Verlassen wird die vorherige Platzierung wiederhergestellt.
 */
@Composable
fun PlayerWindowEffect(active: Boolean) {
    val state = LocalAppWindowState.current ?: return
    val window = LocalAppWindow.current
    DisposableEffect(active) {
        // Keyed on active, so each toggle disposes the previous branch and restores first.
        if (active && window != null && WinVollbild.enter(window)) {
            onDispose { WinVollbild.exit(window) }
        } else {
            // Captured before switching, so restorePlacement can bring back a maximized window.
            val before = state.placement
            if (active) state.placement = WindowPlacement.Fullscreen

            onDispose {
                if (active) restorePlacement(state, before, window)
            }
        }
    }
}

private val imageTypes = mapOf(
    "png" to "image/png",
    "jpg" to "image/jpeg",
    "jpeg" to "image/jpeg",
    "webp" to "image/webp",
    "gif" to "image/gif",
    "svg" to "image/svg+xml",
    "ico" to "image/x-icon",
)

@Composable
fun rememberFilePicker(mime: String, onPicked: (bytes: ByteArray, name: String, mime: String) -> Unit): () -> Unit {
    val window = LocalAppWindow.current
    val picked = rememberUpdatedState(onPicked)
    return {
        val dialog = FileDialog(window, "Datei auswählen", FileDialog.LOAD)
        if (mime.startsWith("image/")) {
            // Nur bekannte Bildendungen anzeigen.
            dialog.setFilenameFilter { _, name -> name.substringAfterLast('.').lowercase() in imageTypes }
        }
        // The LOAD dialog is modal and blocks here until closed; on cancel directory or file is
        // null and nothing is picked.
        dialog.isVisible = true
        val dir = dialog.directory
        val file = dialog.file
        if (dir != null && file != null) {
            val source = File(dir, file)
            // Unknown or missing extensions fall back to application/octet-stream, even when an
            // image type was requested.
            val type = imageTypes[source.extension.lowercase()] ?: "application/octet-stream"
            picked.value(source.readBytes(), source.name, type)
        }
    }
}

/** Beendet die App sofort (Desktop). */
fun quitApp() {
    // Ends the JVM at once without disposing windows or compositions.
    exitProcess(0)
}

/**
 * Stellt die Platzierung nach dem Vollbild wieder her: sofort Floating und, wenn das Fenster vorher
 * maximiert war, per Timer wieder Maximized, sobald das Fenster den Vollbildrahmen verlassen hat.
 */
fun restorePlacement(state: WindowState, before: WindowPlacement, window: Frame? = null) {
    state.placement = WindowPlacement.Floating
    if (before != WindowPlacement.Maximized) return
    var t = 0
    var handedOverAt = -1
    // Ticks every 120 ms, so the 8-tick fallback fires after about 960 ms and the 35-tick cap ends
    // retries after roughly 4.3 s.
    val timer = Timer(120, null)
    timer.addActionListener {
        t++
        // Nach 8 Ticks wird auch ohne erkannten Austritt aus dem Vollbild maximiert.
        val freed = window == null ||
            (window.bounds != window.getGraphicsConfiguration().bounds &&
                (window.extendedState and Frame.MAXIMIZED_BOTH) == 0)
        val backMaximized = window?.let { (it.extendedState and Frame.MAXIMIZED_BOTH) == Frame.MAXIMIZED_BOTH } ?: true
        when {
            handedOverAt < 0 && (freed || t >= 8) -> {
                // Maximieren anstoßen; die folgenden Ticks prüfen, ob es greift.
                state.placement = WindowPlacement.Maximized
                handedOverAt = t
            }
            // Stops only once both state and frame report maximized and at least two ticks (240
            // ms) have passed since the handover.
            handedOverAt >= 0 && state.placement == WindowPlacement.Maximized &&
                backMaximized && t - handedOverAt >= 2 -> timer.stop()
            // Maximieren hat nicht gegriffen: zurück auf Floating und erneut versuchen.
            handedOverAt >= 0 && t - handedOverAt >= 6 -> {
                state.placement = WindowPlacement.Floating
                handedOverAt = -1
            }
        }
        // Spätestens nach 35 Ticks aufgeben.
        if (t > 35) timer.stop()
    }
    timer.start()
}

/**
 * Blendet den Mauszeiger über dem Fenster samt aller Unterkomponenten aus, solange [hidden] gilt;
 * beim Verlassen kommt der Standardzeiger zurück.
 */
@Composable
fun PlayerCursorEffect(hidden: Boolean) {
    val window = LocalAppWindow.current ?: return
    DisposableEffect(hidden) {
        if (hidden) setCursorDeep(window, blankCursor)
        // Restores only when this effect hid the cursor, so a hidden=false pass never overrides
        // other cursors.
        onDispose { if (hidden) setCursorDeep(window, Cursor.getDefaultCursor()) }
    }
}

/** Unsichtbarer 16×16-Cursor zum Ausblenden des Mauszeigers. */
val blankCursor: Cursor by lazy {
    // A fresh TYPE_INT_ARGB image is fully transparent, so the cursor draws nothing.
    val image = BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB)
    Toolkit.getDefaultToolkit().createCustomCursor(image, Point(0, 0), "beltevia-leer")
}

/** Setzt den Cursor rekursiv auf die Komponente und alle Unterkomponenten. */
fun setCursorDeep(c: Component, cursor: Cursor?) {
    // Children carrying their own cursor would otherwise still show it over the window.
    c.cursor = cursor
    if (c is Container) {
        c.components.forEach { setCursorDeep(it, cursor) }
    }
}

fun getHiddenPointerIcon(): PointerIcon? = PointerIcon(blankCursor)

// The screens read these as values; on the JVM the getters need their own names beside the functions.
val appVersionName: String @JvmName("appVersionNameValue") get() = getAppVersionName()
val appVersionCode: Int @JvmName("appVersionCodeValue") get() = getAppVersionCode()
val platformName: String @JvmName("platformNameValue") get() = getPlatformName()
val updateManifest: String? @JvmName("updateManifestValue") get() = getUpdateManifest()
