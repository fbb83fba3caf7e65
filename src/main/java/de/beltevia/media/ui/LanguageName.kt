package de.beltevia.media.ui

import java.util.Locale

/** Sprachcode ("de", "deu", "en" …) -> deutscher Name ("Deutsch"); unbekannt oder leer -> null. */
fun languageName(code: String?): String? {
    val c = code?.trim()?.takeIf { it.isNotEmpty() && it != "und" } ?: return null
    return Locale.forLanguageTag(c).getDisplayLanguage(Locale.GERMAN).takeIf { it.isNotEmpty() && it != c }
}
