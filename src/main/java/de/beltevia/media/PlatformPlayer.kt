/*
 * Defines the playback controls each platform implementation supplies, reporting progress through
 * a PlayerSnapshot state flow.
 */
package de.beltevia.media

import kotlinx.coroutines.flow.StateFlow

// Platform-specific media player.
interface PlatformPlayer {
    val state: StateFlow<PlayerSnapshot>
    /**
     * Defaults to false, matching setVolume's default of doing nothing.
     */
    val hasVolumeControl: Boolean get() = false
    fun load(url: String, isHls: Boolean, startSec: Double, audioTrackIndex: Int?)
    fun play()
    fun pause()
    fun seekTo(seconds: Double)
    fun selectAudioTrack(index: Int)
    fun setVolume(volume: Float, muted: Boolean) {}
    fun setFitMode(mode: String) {}
    fun release()
}
