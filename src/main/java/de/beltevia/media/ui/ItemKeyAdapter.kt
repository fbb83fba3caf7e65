/*
 * Turns an item key function into one taking a list index; out-of-range indexes throw.
 */
package de.beltevia.media.ui

class ItemKeyAdapter(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
