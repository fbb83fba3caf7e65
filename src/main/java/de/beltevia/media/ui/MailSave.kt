package de.beltevia.media.ui

import kotlinx.serialization.Serializable

/**
 * MailLayout and MailTplText must be serializable too; file-private, so only this file uses it.
 */
@Serializable
internal data class MailSave(
    val layout: MailLayout,
    val templates: Map<String, MailTplText>
)
