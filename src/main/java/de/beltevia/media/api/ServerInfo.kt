/*
 * Holds server load, CPU, memory, GPU, transcode, stream and bandwidth figures, decoded with
 * kotlinx.serialization.
 */
package de.beltevia.media.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so keys missing from the input decode as zero, empty or null; the
 * key max_transcodes fills maxTranscodes.
 */
@Serializable
data class ServerInfo(
    val load: List<Double> = emptyList(),
    val cpus: Int = 0,
    val memory: MemoryInfo = MemoryInfo(),
    val gpu: Gpu? = null,
    val transcodes: Int = 0,
    val streams: Int = 0,
    val bandwidth: Long = 0L,
    @SerialName("max_transcodes") val maxTranscodes: Int = 0,
)
