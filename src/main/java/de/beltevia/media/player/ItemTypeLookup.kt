/*
 * Maps a list index to the content type computed from that list item.
 */
package de.beltevia.media.player

internal class ItemTypeLookup(val contentType: (Any?) -> Any?, val items: List<Any?>) : (Int) -> Any? { override fun invoke(index: Int): Any? = contentType(items[index]) }
