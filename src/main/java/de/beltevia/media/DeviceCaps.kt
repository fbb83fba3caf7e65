/*
 * Immutable value holding supported video codecs, audio codecs, containers and ten-bit support.
 */
package de.beltevia.media

data class DeviceCaps(
    val videoCodecs: Set<String>,
    val audioCodecs: Set<String>,
    val containers: Set<String>,
    val tenBit: Boolean,
)
