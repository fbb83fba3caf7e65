package de.beltevia.media.ui

/**
 * Key function that yields null for every item.
 */
internal object ImagesDialogNullKey : (Any?) -> Nothing? {
    override fun invoke(it: Any?): Nothing? = null
}
