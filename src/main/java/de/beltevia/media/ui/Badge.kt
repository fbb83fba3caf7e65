/*
 * Holds a badge's label text and its display color.
 */
package de.beltevia.media.ui

import androidx.compose.ui.graphics.Color

data class Badge(val label: String, val color: Color)
