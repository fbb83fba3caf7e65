package de.beltevia.media.ui

/**
 * Maps an item index to the key of the item at that index.
 */
class ItemKeyLookup(
    private val key: Function1<Any?, Any>, private val items: List<Any?>
) : Function1<Int, Any?> {
    /**
     * Resolves the key of the item at index; index must be in range.
     */
    override fun invoke(index: Int): Any? {
        return key.invoke(items.get(index))
    }
}
