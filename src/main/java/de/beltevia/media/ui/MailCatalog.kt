/*
 * Serializable catalog of active and default mail layouts, a logo flag and templates; fields
 * missing from input decode to their defaults.
 */
package de.beltevia.media.ui

import kotlinx.serialization.Serializable

@Serializable
internal data class MailCatalog(
    val layout: MailLayout = MailLayout(),
    val layout_default: MailLayout = MailLayout(),
    val has_logo: Boolean = false,
    val templates: List<MailTpl> = emptyList(),
)
