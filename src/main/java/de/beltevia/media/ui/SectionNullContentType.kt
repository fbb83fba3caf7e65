/*
 * Content-type function that ignores its element and always returns null.
 */
package de.beltevia.media.ui

object SectionNullContentType : (Any?) -> Any? {
    override fun invoke(it: Any?): Any? = null
}
