package de.beltevia.media

/**
 * Zurueck-Kaskade: registrierte Handler werden vom zuletzt hinzugefuegten an befragt.
 * "Enabled" beschreibt, ob ein Handler JETZT etwas zu tun hat.
 */
object BackDispatcher {
    private class Entry(val enabled: () -> Boolean, val onBack: () -> Unit)

    private val entries = mutableListOf<Entry>()
    /**
     * The returned entry is the token for remove; every call yields a new one, even for the same
     * lambdas.
     */
    fun add(enabled: () -> Boolean, onBack: () -> Unit): Any {
        val entry = Entry(enabled, onBack);
        entries += entry;
        return entry
    }

    fun remove(token: Any) {
        entries.remove(token)
    }

    /** Ruft den zuletzt registrierten aktiven Handler auf; false, wenn keiner aktiv ist. */
    fun back(): Boolean {
        // Searches from the newest entry, so later handlers shadow earlier ones and disabled ones
        // are skipped.
        val greifer = entries.lastOrNull { it.enabled() } ?: return false
        greifer.onBack()
        return true
    }
}
