package de.beltevia.media.api

import kotlinx.serialization.Serializable

/** Answer of /api/auth/login/email-code once the code is on its way. */
@Serializable
data class SentResponse(val sent: Boolean = false, val email: String? = null)
