package de.beltevia.media.ui

/** Lade-/Fehler-Zustand mit Neulade-Aktion. */
class Loadable<T>(
    val data: T?,
    val error: String?,
    val loading: Boolean,
    val reload: () -> Unit,
)
