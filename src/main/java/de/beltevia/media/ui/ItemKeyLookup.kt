package de.beltevia.media.ui

/**
 * Maps an item index to the key of the item at that index.
 */
class ItemKeyLookup(
    private val key: (Any?) -> Any, private val items: List<Any?>
) : (Int) -> Any? {
    /**
     * Resolves the key of the item at index; index must be in range.
     */
    override fun invoke(index: Int): Any? {
        return key(items[index])
    }
}
