package de.beltevia.media.ui

/**
 * Ignores its argument and always returns null.
 */
object MetadataBrowseNullKey5 : (Any?) -> Nothing? {
    override fun invoke(it: Any?): Nothing? = null
}
