package de.beltevia.media.ui

/**
 * Key function that returns null for every item; one stateless shared instance.
 * Returns null for every argument, whatever its type or value.
 */
object NoItemKey : Function1<Any?, Nothing?> {
    override fun invoke(index: Any?): Nothing? = null
}
