package de.beltevia.media.ui

internal object LimitFormatter : (Int?) -> String {
    /**
     * null and -1 get fixed labels; other values, even 0, print as numbers.
     */
    override fun invoke(v: Int?): String {
        return if (v == null) "Standard"
        else if (v == -1) "unbegrenzt"
        else v.toString()
    }
}

/** Anzeige eines Anfrage-Limits: „Standard“, „unbegrenzt“ oder die Zahl. */
internal val limitText: (Int?) -> String = LimitFormatter
