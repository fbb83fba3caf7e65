/*
 * Content-type function that returns null for every item, whatever its value.
 */
package de.beltevia.media.ui

internal object ItemsNullContentType : (Any) -> Nothing? {
    override fun invoke(item: Any): Nothing? = null
}
