/*
 * Enumerates three selections, audio, subtitle and quality, which match PlayerController's
 * changeAudio, changeSubtitle and changeQuality.
 */
package de.beltevia.media.player

enum class Sheet { AUDIO, SUBTITLE, QUALITY }
