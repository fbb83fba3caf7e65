package de.beltevia.media.ui

/**
 * Every item gets a null key, so the grid keys items by position.
 */
object PersonScreenNullKey : Function1<Any?, Nothing?> {
    override fun invoke(it: Any?): Nothing? {
        return null
    }
}
