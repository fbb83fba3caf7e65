/*
 * A content-type function that ignores its argument and always returns null.
 */
package de.beltevia.media.ui

object SuggestionsNullContentType : (Any?) -> Nothing? {
    override fun invoke(value: Any?): Nothing? = null
}
