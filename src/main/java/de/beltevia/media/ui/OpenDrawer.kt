/*
 * Suspends while the Material 3 drawer state animates to open.
 */
package de.beltevia.media.ui

import androidx.compose.material3.DrawerState

internal suspend fun openDrawer(drawer: DrawerState) {
    drawer.open()
}
