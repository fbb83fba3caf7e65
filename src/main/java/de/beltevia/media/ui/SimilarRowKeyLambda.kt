/*
 * Maps an index to the key of items at that index.
 */
package de.beltevia.media.ui

class SimilarRowKeyLambda(
    private val key: (Any?) -> Any?,
    private val items: List<*>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
