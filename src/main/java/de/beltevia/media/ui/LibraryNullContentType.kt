package de.beltevia.media.ui

/**
 * Always returns null, whatever the argument, so no content type is supplied.
 */
internal object LibraryNullContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
