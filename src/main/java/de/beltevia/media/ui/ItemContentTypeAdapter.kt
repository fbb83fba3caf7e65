/*
 * Turns an item content-type function into one taking a list index.
 */
package de.beltevia.media.ui

class ItemContentTypeAdapter(private val contentType: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(i: Int)
= contentType(items[i])
}
