/*
 * Gives each grid index a key by applying key to its item.
 */
package de.beltevia.media.ui

class SearchSeriesKey(private val key: (Any?) -> Any, private val items: List<Any?>): (Int) -> Any {

    override operator fun invoke(index: Int): Any {
            return key(items[index]) 
    }
}
