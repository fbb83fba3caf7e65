package de.beltevia.media.ui

/**
 * Key selector that returns null for every item, whatever its argument.
 */
object NullItemKey : (Any?) -> Nothing? {
    override fun invoke(x: Any?): Nothing?
{ return null }
}
