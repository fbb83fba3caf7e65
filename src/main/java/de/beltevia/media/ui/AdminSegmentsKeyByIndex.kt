/*
 * Adapts a per-item key function to a lookup by index over a fixed item list.
 */
package de.beltevia.media.ui

internal class AdminSegmentsKeyByIndex(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
