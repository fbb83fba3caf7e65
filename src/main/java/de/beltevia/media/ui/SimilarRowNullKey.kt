package de.beltevia.media.ui

/**
 * Yields null for any item, leaving keys to item position.
 */
object SimilarRowNullKey : Function1<Any?, Nothing?> {
    override fun invoke(it: Any?): Nothing? {
        return null
    }
}
