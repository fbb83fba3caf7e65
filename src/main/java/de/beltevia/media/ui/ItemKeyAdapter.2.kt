package de.beltevia.media.ui

class ItemKeyAdapter(
    private val key: (Any?) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    /**
     * Index must lie within items, else this throws; the key must be non-null.
     */
    override fun invoke(p1: Int): Any = key(items[p1])
}
