/*
 * Maps signal status codes to German display labels, and fromCode resolves a code string to its
 * entry.
 */
package de.fendabex.tafel.launcher.model

// ── Zustands-Modelle ──────────────────────────────────────────────────────────

enum class SignalState(val code: String, val label: String) {
    ACTIVE("active", "Signal aktiv"),
    STANDBY("standby", "Bereit / Standby"),
    DISCONNECTED("disconnected", "Kein Signal");

    companion object {
        // Unbekannte oder fehlende Codes fallen auf ACTIVE zurück
        fun fromCode(code: String?): SignalState =
            entries.firstOrNull { it.code.equals(code, ignoreCase = true) } ?: ACTIVE
    }
}
