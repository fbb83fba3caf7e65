package de.beltevia.media.ui

/**
 * Ignores its argument and always returns null.
 */
object MetadataBrowseNullKey1 : (Any?) -> Void? {
    override fun invoke(it: Any?): Void? = null
}
