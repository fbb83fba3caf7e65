/*
 * Maps a grid index to the key of that recommendation item.
 */
package de.beltevia.media.ui

internal class RecoItemKey(private val key: (Any?) -> Any, private val items: List<Any?>) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
