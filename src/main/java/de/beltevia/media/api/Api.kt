package de.beltevia.media.api

/** Werkseinstellung (HTTPS). */
const val DEFAULT_SERVER = "https://primary.vendor.example"

/**
 * Fruehere Standard-Server-Adressen, auch als Klartext-HTTP bzw. Host ohne Schema.
 */
internal val LEGACY_SERVERS = setOf("https://legacy.vendor.example", "http://legacy.vendor.example", "legacy.vendor.example")

/** Major-Version der Client-/API-Vertragsbasis. */
const val SUPPORTED_API_VERSION = 1
