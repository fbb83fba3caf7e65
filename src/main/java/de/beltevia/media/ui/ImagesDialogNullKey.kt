package de.beltevia.media.ui

/**
 * Key function that yields null for every item.
 */
internal object ImagesDialogNullKey : Function1<Any?, Nothing?> {
    override fun invoke(it: Any?): Nothing? = null
}
