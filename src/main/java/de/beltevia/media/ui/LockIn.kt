/*
 * Carries one locked flag as a kotlinx-serializable data object.
 */
package de.beltevia.media.ui

import kotlinx.serialization.Serializable

@Serializable
data class LockIn(val locked: Boolean)
