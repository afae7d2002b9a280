/*
 * Lists the actions a front button can trigger, each with a lowercase id used when stored as JSON
 * and a German label for display; fromId turns a stored id back into an entry.
 */
package de.fendabex.tafel.launcher.model

enum class ButtonAction(val id: String, val label: String) {
    OPEN_TAFEL("open_tafel", "Tafel-Zeichenfläche öffnen"),
    CYCLE_INPUT("cycle_input", "Nächsten aktiven Eingang wählen"),
    SWITCH_OPS("switch_ops", "Direkt auf Einschub-PC (OPS)"),
    SWITCH_HDMI1("switch_hdmi1", "Direkt auf HDMI 1"),
    SWITCH_USBC("switch_usbc", "Direkt auf USB-C"),
    TOGGLE_FREEZE("toggle_freeze", "Vorschau einfrieren (Freeze)"),
    TOGGLE_BLANK("toggle_blank", "Ruhebild ein-/ausschalten (Blank)"),
    OPEN_DIAGNOSTICS("open_diagnostics", "Diagnose & Profil-Editor öffnen"),
    HOME("home", "Zur Launcher-Übersicht");

    companion object {
        /**
         * Matching ignores case, so "HOME" finds HOME, and a null or unknown id yields OPEN_TAFEL
         * instead of failing.
         */
        fun fromId(id: String?): ButtonAction {
            return entries.firstOrNull { it.id.equals(id, ignoreCase = true) } ?: OPEN_TAFEL
        }
    }
}
