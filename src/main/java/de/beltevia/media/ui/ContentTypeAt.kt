/*
 * Maps a list index to the content type of the item at that index.
 */
package de.beltevia.media.ui

internal class ContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? { override operator fun invoke(index: Int): Any? = contentType(items[index]) }
