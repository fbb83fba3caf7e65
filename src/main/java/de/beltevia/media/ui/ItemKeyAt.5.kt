package de.beltevia.media.ui

/** Liefert den Schlüssel des Eintrags am gegebenen Index von `items`. */
internal class ItemKeyAt(
    private val key: (Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    /**
     * The index must lie in 0 until items.size, or items[it] throws IndexOutOfBoundsException.
     */
    override fun invoke(it: Int): Any = key(items[it])
}
