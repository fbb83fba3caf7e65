package de.beltevia.media.ui

/**
 * Maps an item index to the content type of the item at that index.
 */
class ItemTypeLookup(
    private val contentType: (Any?) -> Any?, private val items: List<Any?>
) : (Int) -> Any? {
    /**
     * Content type of the item at index; a null type is passed through unchanged.
     */
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
