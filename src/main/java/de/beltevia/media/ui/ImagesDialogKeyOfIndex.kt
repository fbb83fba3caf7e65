/*
 * Turns a per-item key lambda into a lookup by list index.
 */
package de.beltevia.media.ui

private class ImagesDialogKeyOfIndex(private val key: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
