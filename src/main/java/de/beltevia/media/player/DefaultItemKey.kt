package de.beltevia.media.player

/**
 * Gives null for every item; the Void? return type allows no other value.
 */
internal object DefaultItemKey : (Any?) -> Void? { override fun invoke(it: Any?): Void? = null }
