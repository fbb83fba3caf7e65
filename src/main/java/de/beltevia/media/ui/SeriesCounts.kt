/*
 * Pairs a watched count with a total, optionally tagged with a series id.
 */
package de.beltevia.media.ui

data class SeriesCounts(val watched: Int, val total: Int, val seriesId: String? = null)
