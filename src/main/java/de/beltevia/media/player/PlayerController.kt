package de.beltevia.media.player

const val STILL_WATCHING_AFTER_SECONDS = 2 * 60 * 60.0   // ab 2 h Wiedergabe
const val STILL_WATCHING_TIMEOUT_SECONDS = 60            // Countdown bis Pause
const val NEXT_COUNTDOWN_SECONDS = 10.0

/** "h:mm:ss(.ms)" bzw. "mm:ss(.ms)" -> Sekunden. */
private fun parseTime(t: String): Double {
    val parts = t.trim().replace(',', '.').split(':')
    var v = 0.0
    // Each part shifts the total by 60; "1:02:03,5" gives (1*60+2)*60+3.5 = 3723.5. Unparseable
    // parts count as 0.
    for (p in parts) v = v * 60 + (p.toDoubleOrNull() ?: 0.0)
    return v
}

/** Kleiner WebVTT-Parser: "start --> ende" + Text-Zeilen; HTML-Tags entfernen. */
fun parseVtt(text: String): List<Cue> {
    val out = ArrayList<Cue>()
    for (block in text.replace("\r", "").split(Regex("\n{2,}"))) {
        val lines = block.split("\n")
        val idx = lines.indexOfFirst { "-->" in it }
        if (idx < 0) continue
        val (a, b) = lines[idx].split("-->")
        val body = lines.drop(idx + 1).joinToString("\n")
            .replace(Regex("<[^>]*>"), "")
            .replace(Regex("""\{\\[^}]*\}"""), "")
            .replace("&amp;", "&").replace("&lt;", "<").replace("&gt;", ">").replace("&nbsp;", " ")
            .trim()
        val start = parseTime(a)
        // Only the first token is the end time; cue settings after it are ignored.
        val end = parseTime(b.trim().split(Regex("\\s+"))[0])
        if (body.isNotEmpty()) out.add(Cue(start, end, body))
    }
    return out.sortedBy { it.start }
}
