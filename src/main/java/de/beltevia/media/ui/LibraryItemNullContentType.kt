package de.beltevia.media.ui

/**
 * Ignores its argument and returns null for every input.
 */
internal object LibraryItemNullContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
