/*
 * Adapts a per-item content-type function to a lookup by index over a fixed item list.
 */
package de.beltevia.media.ui

internal class AdminSegmentsContentTypeByIndex(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
