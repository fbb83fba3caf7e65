package de.beltevia.media.ui

import kotlinx.serialization.Serializable

/** One mail template. */
@Serializable
data class MailTpl(
    val key: String,
    val name: String,
    val description: String = "",
    val placeholders: Map<String, String> = emptyMap(),
    val has_link: Boolean = false,
    val default: MailTplText = MailTplText(),
    val subject: String = "",
    val text: String = "",
    val button: String = "",
)
