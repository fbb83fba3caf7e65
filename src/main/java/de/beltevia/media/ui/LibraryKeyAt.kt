/*
 * Maps an index to a key by applying key to the library at that position; an out-of-range index
 * throws.
 */
package de.beltevia.media.ui

import de.beltevia.media.api.Library

internal class LibraryKeyAt(
    private val items: List<Library>,
    private val key: (library: Library) -> Any
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
