package de.beltevia.media.ui

/**
 * Always returns null, whatever the argument, so no key is supplied.
 */
internal object RecoNoKey : (Any?) -> Nothing? {
    override fun invoke(p1: Any?): Nothing? = null
}
