/*
 * Serializable data holder carrying one optional pin string, which may be null.
 */
package de.beltevia.media

import kotlinx.serialization.Serializable

@Serializable
data class SwitchPinIn(val pin: String?)
