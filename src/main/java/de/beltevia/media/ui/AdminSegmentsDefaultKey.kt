package de.beltevia.media.ui

/**
 * Returns null for every item, so all items share one stateless key function.
 */
internal object AdminSegmentsDefaultKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?) = null
}
