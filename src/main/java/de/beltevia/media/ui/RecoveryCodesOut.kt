package de.beltevia.media.ui

import kotlinx.serialization.Serializable

/**
 * A response without a codes field decodes to an empty list instead of failing.
 */
@Serializable
private data class RecoveryCodesOut(val codes: List<String> = emptyList())
