package de.beltevia.media.player

import androidx.compose.runtime.DisposableEffectResult
import de.beltevia.media.PlatformPlayer
import kotlinx.coroutines.GlobalScope

/** On dispose, hands the player's current snapshot to the controller and then releases the player. */
internal class PlaybackDisposable(private val ctl: PlayerController, private val player: PlatformPlayer) :
    DisposableEffectResult { override fun dispose() { ctl.close(player.state.value, GlobalScope); player.release() } }
