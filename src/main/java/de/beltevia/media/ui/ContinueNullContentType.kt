/*
 * Function object that ignores its argument and always returns null.
 */
package de.beltevia.media.ui

object ContinueNullContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
