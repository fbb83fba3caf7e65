package de.beltevia.media.ui

import kotlinx.serialization.Serializable

// Texts of an e-mail template: subject, body text and button label.
@Serializable
data class MailTplText(val subject: String = "", val text: String = "", val button: String = "")
