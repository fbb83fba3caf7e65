/*
 * Turns a per-library content-type function into an index lookup: it applies the function to the
 * library at that position in items.
 */
package de.beltevia.media.ui

import de.beltevia.media.api.Library

internal class LibraryContentTypeAt(
    private val items: List<Library>,
    private val contentType: (library: Library) -> Any?
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
