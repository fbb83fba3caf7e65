/*
 * Maps an index to the content type of items at that index.
 */
package de.beltevia.media.ui

class SimilarRowContentTypeLambda(
    private val contentType: (Any?) -> Any?,
    private val items: List<*>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
