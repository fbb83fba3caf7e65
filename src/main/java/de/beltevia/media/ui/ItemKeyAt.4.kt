package de.beltevia.media.ui

/**
 * Key of the item at index; an index outside items throws.
 */
internal class ItemKeyAt(
    private val key: (Any?) -> Any,
    private val items: List<Any>,
) : (Int) -> Any { override operator fun invoke(index: Int): Any = key(items[index]) }
