package de.beltevia.media.ui

/**
 * Yields null for any item, so all items share one content type.
 */
object SimilarRowNullContentType : (Any?) -> Nothing? {
    override fun invoke(it: Any?): Nothing? {
        return null
    }
}
