package de.beltevia.media.ui

/** Default content type for lazy items: none. */
private object DefaultItemKey : (Any?) -> Void? {
    /**
     * Returns null for every element, so all items share one content type.
     */
    override fun invoke(it: Any?): Void? = null
}
