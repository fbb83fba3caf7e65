/*
 * Holds wishes collected under one key, with first, optional abo and latest.
 */
package de.beltevia.media.ui

import de.beltevia.media.api.Wish

data class WishGroup(
    val key: String,
    val first: Wish,
    val entries: List<Wish>,
    val abo: Wish?,
    val latest: String,
)
