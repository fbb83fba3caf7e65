package de.beltevia.media.ui

import kotlin.math.roundToInt

/** Laufzeit als „1 Std. 42 Min.“ bzw. „42 Min.“; ohne (positive) Dauer null. */
fun formatDuration(seconds: Double?): String? {
    if (seconds == null || seconds <= 0.0) return null
    val minutes = (seconds / 60).roundToInt().coerceAtLeast(1)
    val h = minutes / 60
    val m = minutes % 60
    return when {
        h == 0 -> "$m Min."
        m == 0 -> "$h Std."
        else -> "$h Std. $m Min."
    }
}

/** Abspielposition als Uhr: „12:05“, ab einer Stunde „1:02:05“. */
fun formatClock(seconds: Double): String {
    val total = seconds.toLong().coerceAtLeast(0)
    val h = total / 3600
    val m = total % 3600 / 60
    val s = total % 60
    return if (h > 0) "%d:%02d:%02d".format(h, m, s) else "%d:%02d".format(m, s)
}
