/*
 * Contract for string lookup and storage by key; set also accepts null.
 */
package de.beltevia.media

interface KeyValueStore {
    fun get(key: String): String?
    fun set(key: String, value: String?)
}
