package de.beltevia.media.ui

/** Liefert für jedes Element null. */
internal val DefaultItemKey: (Any?) -> Nothing? = { null }
