package de.beltevia.media.ui

import kotlinx.serialization.Serializable

/**
 * MailLayout and MailTplText must be serializable too; internal, so only this module uses it.
 */
@Serializable
internal data class MailSave(
    val layout: MailLayout,
    val templates: Map<String, MailTplText>
)
