/*
 * Maps a grid index to a content type by handing that item to contentType.
 */
package de.beltevia.media.ui

class SearchSeriesContentType(private val contentType: (Any?) -> Any?, private val items: List<Any?>): (Int) -> Any? {

    override operator fun invoke(index: Int): Any? {
            return contentType(items[index]) 
    }
}
