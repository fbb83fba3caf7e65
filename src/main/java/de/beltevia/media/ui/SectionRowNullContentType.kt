package de.beltevia.media.ui

/**
 * Content-type selector that returns null for every item, whatever its argument.
 */
object SectionRowNullContentType : (Any?) -> Nothing? {
    override fun invoke(x: Any?): Nothing?
{ return null }
}
