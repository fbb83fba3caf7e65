/*
 * Immutable value pairing a screen with its tab label and vector icon.
 */
package de.beltevia.media

import androidx.compose.ui.graphics.vector.ImageVector

internal data class Tab(val screen: Screen, val label: String, val icon: ImageVector)
