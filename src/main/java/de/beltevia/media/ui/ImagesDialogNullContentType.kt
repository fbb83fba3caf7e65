package de.beltevia.media.ui

/**
 * Content-type function that yields null for every item.
 */
internal object ImagesDialogNullContentType : (Any?) -> Nothing? {
    override fun invoke(it: Any?): Nothing? = null
}
