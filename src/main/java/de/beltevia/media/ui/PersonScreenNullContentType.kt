package de.beltevia.media.ui

/**
 * Every item gets a null content type, so all items share one type.
 */
object PersonScreenNullContentType : (Any?) -> Nothing? {
    override fun invoke(it: Any?): Nothing? {
        return null
    }
}
