package de.beltevia.media

import java.util.prefs.Preferences

/** Der lokale Speicher des Desktops auf java.util.prefs; `set(key, null)` entfernt den Schlüssel. */
class PrefsStore(path: String = "de/beltevia/media") : KeyValueStore {
    private val prefs = Preferences.userRoot().node(path)

    override fun get(key: String): String? = prefs.get(key, null)

    override fun set(key: String, value: String?) {
        if (value == null) prefs.remove(key) else prefs.put(key, value)
        prefs.flush()
    }
}
