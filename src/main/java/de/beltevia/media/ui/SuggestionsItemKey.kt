/*
 * Turns a list index into the key computed for that item.
 */
package de.beltevia.media.ui

class SuggestionsItemKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
