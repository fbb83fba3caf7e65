package de.beltevia.media.ui

import kotlinx.serialization.Serializable

/**
 * Missing fields decode as zero remaining codes and a null created value.
 */
@Serializable
private data class RecoveryStatus(val remaining: Int = 0, val created: Long? = null)
