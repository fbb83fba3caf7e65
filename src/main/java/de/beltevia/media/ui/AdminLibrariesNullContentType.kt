/*
 * Supplies a content-type function that returns null for every item.
 */
package de.beltevia.media.ui

val AdminLibrariesNullContentType: (Any?) -> Any? = { null }
