/*
 * Turns raw wish fields into German display text: status and improvement codes go through lookup
 * maps that fall back to the raw code when unknown, and season lists become a readable phrase.
 */
package de.beltevia.media.api

/* ===== Hilfslabels ===== */

val STATUS_LABEL = mapOf(
    "pending" to "offen", "approved" to "angenommen", "declined" to "abgelehnt", "available" to "verfügbar",
)

val IMPROVEMENT_LABEL = mapOf(
    "untertitel_de" to "Deutsche Untertitel",
    "untertitel_andere" to "Untertitel in anderer Sprache",
    "ton_de" to "Deutsche Tonspur",
    "ton_original" to "Originalton",
    "qualitaet" to "Bessere Bildqualität",
    "ton_qualitaet" to "Besserer Ton (z. B. 5.1)",
    "fehler" to "Datei fehlerhaft",
    "folgen" to "Fehlende Folgen",
    "sonstiges" to "Sonstiges",
)

/**
 * Null means the whole series and an empty list means future seasons; season 0 shows as Specials,
 * so [0, 2] gives "Staffeln Specials, 2".
 */
fun seasonText(seasons: List<Int>?): String =
    if (seasons == null) "ganze Serie"
    else if (seasons.isEmpty()) "künftige Staffeln"
    else (if (seasons.size == 1) "Staffel " else "Staffeln ") +
        seasons.joinToString(", ") { if (it == 0) "Specials" else it.toString() }

/** Verbesserungswünsche, die verfügbar sind, gelten als erledigt. */
fun Wish.statusLabel(): String =
    if (!improvements.isNullOrEmpty() && status == "available") "erledigt" else STATUS_LABEL[status] ?: status

/**
 * Improvements take precedence over seasons; a non-series wish without improvements yields null.
 */
fun Wish.what(): String? {
    val imp = improvements
    if (!imp.isNullOrEmpty()) {
        return "Verbesserung: " + imp.joinToString(", ") { IMPROVEMENT_LABEL[it] ?: it }
    }
    return if (mediaType == "series") seasonText(seasons) else null
}
