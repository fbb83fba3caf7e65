package de.beltevia.media.ui

import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.unit.dp

import de.beltevia.media.AppState
import de.beltevia.media.DeviceKind

/** Der geteilte App-Zustand; App() stellt ihn bereit. */
val LocalApp = staticCompositionLocalOf<AppState> { error("Kein AppState bereitgestellt") }

/** Layout-Eigenschaften des Fensters; App() setzt sie aus der verfügbaren Größe. */
val LocalLayout = compositionLocalOf { LayoutInfo(DeviceKind.DESKTOP, 1280.dp, 800.dp) }

/** Zwischenspeicher des aktuellen Navigations-Eintrags (NavEntry.cache). */
val localScreenCache = staticCompositionLocalOf<MutableMap<String, Any>> { mutableMapOf() }

/** Ob der aktuelle Screen bei jeder Live-Änderung (AppState.liveTick) neu lädt. */
val localLiveReload = compositionLocalOf { false }
