/*
 * Ignores whatever it is given and returns null on every call.
 */
package de.beltevia.media.ui

object MetadataBrowseVideoNullContentType : (Any?) -> Nothing? {
    override fun invoke(it: Any?): Nothing? = null
}
