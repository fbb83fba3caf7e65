package de.beltevia.media.ui

private class ItemKeyAt(
    private val key: (Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    /**
     * The index must lie within items; the key depends only on that item.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
