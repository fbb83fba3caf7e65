/*
 * Maps a list index to the key computed from that list item.
 */
package de.beltevia.media.player

internal class ItemKeyLookup(val key: (Any?) -> Any?, val items: List<Any?>) : (Int) -> Any? { override fun invoke(index: Int): Any? = key(items[index]) }
