package de.beltevia.media.ui

/** Liefert den Schlüssel des Eintrags am gegebenen Index von `items`. */
internal class ItemKeyAt<T>(
    private val key: (T) -> Any,
    private val items: List<T>,
) : (Int) -> Any {
    /**
     * The index must lie within items; the key depends only on that item.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
