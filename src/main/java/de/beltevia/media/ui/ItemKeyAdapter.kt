package de.beltevia.media.ui

/**
 * Turns an item-based key function into an index-based one; an out-of-range index throws.
 */
class ItemKeyAdapter(private val key: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(i: Int)
= key(items[i])
}
