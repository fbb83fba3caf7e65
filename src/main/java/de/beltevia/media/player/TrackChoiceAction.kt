/*
 * Applies the track chosen in the open sheet, then runs onClose.
 */
package de.beltevia.media.player

import de.beltevia.media.PlayerSnapshot

/**
 * Audio needs a numeric id and quality a non-null one, while subtitle accepts null.
 */
internal class TrackChoiceAction(val which: Sheet, val ctl: PlayerController, val id: String?, val s: PlayerSnapshot, val onClose: () -> Unit) : () -> Unit { override fun invoke() { when (which) { Sheet.AUDIO -> ctl.changeAudio(id!!.toInt(), s); Sheet.SUBTITLE -> ctl.changeSubtitle(id, s); Sheet.QUALITY -> ctl.changeQuality(id!!, s) }; onClose() } }
