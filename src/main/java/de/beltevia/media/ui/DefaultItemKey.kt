package de.beltevia.media.ui

/** Standard-Schlüssel der Liste: liefert für jeden Eintrag keinen Schlüssel. */
/** Default content type for lazy items: none. */
internal object DefaultItemKey : (Any?) -> Nothing? {
    /**
     * Returns null for every element, so all items share one content type.
     * Ignores its argument, so every entry gets the same null key.
     */
    override fun invoke(it: Any?): Nothing? = null
}
