package de.beltevia.media.ui

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import de.beltevia.media.DeviceKind

/**
 * Layout-Eigenschaften, die von der verfügbaren Breite/Höhe abhängen (und
 * vom Geräte-Typ).
 */
data class LayoutInfo(
    val kind: DeviceKind,
    val widthDp: Dp,
    val heightDp: Dp = 800.dp,
) {
    /** Smartphone mit weniger als 600 dp Breite. */
    val isPhone get() = kind == DeviceKind.PHONE && widthDp < 600.dp

    /** Mindestens 700 dp breit. */
    val wide get() = widthDp >= 700.dp

    /** Cover-Breite im Raster: <400 → 108, <600 → 120, <900 → 140, sonst 160. */
    val posterWidth
        get() = when {
            // Branches are checked in order and each bound is exclusive, so exactly 600 dp gives
            // 140 dp and exactly 900 dp gives 160 dp.
            widthDp < 400.dp -> 108.dp
            widthDp < 600.dp -> 120.dp
            widthDp < 900.dp -> 140.dp
            else -> 160.dp
        }

    /** Seitlicher Inhalts-Rand: <600 → 12, sonst 24. */
    val sidePadding get() = if (widthDp < 600.dp) 12.dp else 24.dp
}
