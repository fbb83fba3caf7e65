package de.beltevia.media.api

import kotlinx.serialization.Serializable

/** Bewertung eines Titels für die Empfehlungen: von 2 (Volltreffer) bis -2. */
@Serializable
data class VoteIn(val kind: String, val id: String, val vote: Int)
