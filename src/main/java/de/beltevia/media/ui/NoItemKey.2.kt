package de.beltevia.media.ui

/**
 * Key function that returns null for every item; one stateless shared instance.
 */
object NoItemKey : (Any?) -> Any? {
    override fun invoke(p1: Any?): Any? = null
}
