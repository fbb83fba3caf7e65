/*
 * Content-type function that returns null for every item it is given.
 */
package de.beltevia.media.ui

object SearchSeriesNullContentType : (Any?) -> Nothing? {

    override operator fun invoke(itemRaw: Any?): Nothing? = null
}
