package de.beltevia.media.ui

import kotlinx.serialization.Serializable

// ──────────────────────────────────────────────────────────────────────────────
// Recovery-Codes
// ──────────────────────────────────────────────────────────────────────────────
@Serializable
private data class RecoveryCreate(val code: String)
