package de.beltevia.media.ui

/**
 * Ignores its argument and always returns null.
 */
object MetadataBrowseNullKey5 : (Any?) -> Void? {
    override fun invoke(it: Any?): Void? = null
}
