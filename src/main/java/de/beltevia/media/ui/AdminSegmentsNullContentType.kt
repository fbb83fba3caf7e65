package de.beltevia.media.ui

/**
 * Returns null for every item, so all items share one content type.
 */
internal object AdminSegmentsNullContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?) = null
}
