/*
 * Wraps a per-item content-type lambda as a lookup by list index.
 */
package de.beltevia.media.ui

internal class ImagesDialogContentTypeOfIndex(private val contentType: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
