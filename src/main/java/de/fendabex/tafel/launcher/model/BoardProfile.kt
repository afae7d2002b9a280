/*
 * Describes one interactive board as plain data, stores it as JSON and answers two runtime
 * questions: which front button a key event belongs to, and which input comes next when cycling.
 * toJson and fromJson use the same keys, so a profile written by one can be read back by the
 * other. fromJson fills missing fields from built-in defaults, and defaultProfiles supplies two
 * ready-made boards whose input lists and button tables are then searched by nextInput and
 * matchFrontButton.
 */
package de.fendabex.tafel.launcher.model

import org.json.JSONArray
import org.json.JSONObject

/**
 * Profil eines konkreten Boards: listet alle Eingänge, die physischen
 * Tasten inkl. Scan-Codes und die Schnellstart-Apps.
 */
data class BoardProfile(
    val id: String,
    val name: String,
    val manufacturer: String,
    val model: String,
    val screenDiagonal: Int,
    val notes: String,
    val inputs: List<BoardInput>,
    val frontButtons: List<FrontButtonMapping>,
    val quickApps: List<QuickAppItem>
) {
    /**
     * Writes each nested list through its elements' own toJson, under the exact keys that fromJson
     * reads. An empty quickApps list is written as an empty array, but it comes back as the
     * default apps after a round trip through fromJson.
     */
    fun toJson(): JSONObject = JSONObject()
        .put("id", id)
        .put("name", name)
        .put("manufacturer", manufacturer)
        .put("model", model)
        .put("screenDiagonal", screenDiagonal)
        .put("notes", notes)
        .put("inputs", JSONArray(inputs.map { it.toJson() }))
        .put("frontButtons", JSONArray(frontButtons.map { it.toJson() }))
        .put("quickApps", JSONArray(quickApps.map { it.toJson() }))

    /**
     * Tries four checks from strictest to loosest and returns the first hit: scan code plus key
     * code, then scan code alone, then key code alone, then key name ignoring case. A zero or
     * negative code skips the checks that use it. Example on the Clevertouch profile: keyCode 139
     * with scanCode 215 has no exact match and no scan-code match, so the key-code check returns
     * btn-freeze.
     */
    fun matchFrontButton(keyCode: Int, scanCode: Int, keyName: String = ""): FrontButtonMapping? {
        // Exakter Treffer: Scan-Code + Key-Code.
        if (scanCode > 0 && keyCode > 0) {
            // Within each check, list order decides when two mappings share a code, because
            // firstOrNull returns the first one.
            frontButtons.firstOrNull { it.scanCode == scanCode && it.keyCode == keyCode }?.let { return it }
        }
        // Runs when the key code did not match together with the scan code, so a scan code alone
        // still identifies the physical key.
        if (scanCode > 0) frontButtons.firstOrNull { it.scanCode == scanCode }?.let { return it }
        if (keyCode > 0) frontButtons.firstOrNull { it.keyCode == keyCode }?.let { return it }
        // The name is only tried when both numeric checks found nothing. A blank name ends the
        // search with null.
        if (keyName.isNotBlank()) {
            return frontButtons.firstOrNull { it.keyName.equals(keyName, ignoreCase = true) }
        }
        return null
    }

    /**
     * Nächste Quelle in der Reihenfolge der Konfiguration. Bleibt bei
     * [preferConnected] höchstens eine verbundene Quelle übrig, wird über alle gewechselt.
     */
    fun nextInput(currentInputId: String?, preferConnected: Boolean = true): BoardInput? {
        // An empty list returns null here, before the modulo below could divide by zero.
        if (inputs.isEmpty()) return null
        // Only DISCONNECTED is filtered out, so STANDBY inputs stay in the cycle.
        val candidates = if (preferConnected) {
            // If the filter leaves zero or one input, cycling through it would go nowhere, so the
            // full list is used instead.
            inputs.filter { it.signalState != SignalState.DISCONNECTED }.takeIf { it.size > 1 } ?: inputs
        } else inputs
        // An unknown, null or filtered-out current id gives -1, so the next index is 0 and the
        // cycle restarts at the first candidate.
        val currentIndex = candidates.indexOfFirst { it.id == currentInputId }
        // Example on Clevertouch: the candidates are android, ops, hdmi1 and usbc1 (hdmi2 is
        // disconnected). For current usbc1, index 3 gives (3+1)%4 = 0, which is android.
        return candidates.getOrNull((currentIndex + 1) % candidates.size) ?: candidates.first()
    }

    /**
     * Factories for building profiles, either parsed from JSON or taken from the built-in
     * defaults.
     */
    companion object {
        /**
         * Parses leniently. Missing scalar fields fall back to the Clevertouch defaults, and array
         * entries that are not objects are dropped rather than raising an error.
         */
        fun fromJson(obj: JSONObject): BoardProfile {
            // A missing or non-array value is treated as an empty list, so the index loops below
            // run zero times.
            val inputs = obj.optJSONArray("inputs") ?: JSONArray()
            val buttons = obj.optJSONArray("frontButtons") ?: JSONArray()
            val apps = obj.optJSONArray("quickApps") ?: JSONArray()
            // Only quickApps falls back to defaults when it ends up empty. An empty inputs or
            // frontButtons list stays empty, which makes nextInput return null and
            // matchFrontButton find nothing.
            return BoardProfile(
                id = obj.optString("id", "clevertouch_ce86sg"),
                name = obj.optString("name", "Standard-Tafel"),
                manufacturer = obj.optString("manufacturer", "Clevertouch"),
                model = obj.optString("model", "CE86SG"),
                screenDiagonal = obj.optInt("screenDiagonal", 86),
                notes = obj.optString("notes", ""),
                inputs = (0 until inputs.length()).mapNotNull { inputs.optJSONObject(it)?.let(BoardInput::fromJson) },
                frontButtons = (0 until buttons.length()).mapNotNull { buttons.optJSONObject(it)?.let(FrontButtonMapping::fromJson) },
                quickApps = (0 until apps.length()).mapNotNull { apps.optJSONObject(it)?.let(QuickAppItem::fromJson) }
                    .ifEmpty { defaultQuickApps() }
            )
        }

        /**
         * Builds a new list of six entries on each call, so callers that share it through several
         * profiles never share a mutable instance. Some entries pass an empty string in the fourth
         * or fifth position.
         */
        fun defaultQuickApps(): List<QuickAppItem> = listOf(
            QuickAppItem("tafel", "Tafel schreiben", "Freihand, PDF, Mathe & Kurse",
                "de.fendabex.tafel.board", "/", "✎"),
            QuickAppItem("materials", "Materialien", "Arbeitsblätter & Vorbereitung",
                "", "/materialien", "📁"),
            QuickAppItem("geogebra", "GeoGebra", "Geometrie & Funktionen",
                "org.geogebra.android", "/apps/geogebra.html", "📐"),
            QuickAppItem("browser", "Browser", "Web-Recherche im Unterricht",
                "com.android.chrome", "https://de.wikipedia.org", "🌐"),
            QuickAppItem("files", "Dateien & USB-Stick", "Lokale Dokumente öffnen",
                "com.android.documentsui", "", "💾"),
            QuickAppItem("screenshare", "Schüler-Freigabe", "Bildschirm spiegeln / Teilen",
                "com.eshare.server", "/teilen", "📡")
        )

        /** Zwei vorbereitete Profile. */
        fun defaultProfiles(): List<BoardProfile> = listOf(
            BoardProfile(
                id = "clevertouch_ce86sg",
                name = "Clevertouch Impact · CE86SG (86″ 4K)",
                manufacturer = "Clevertouch",
                model = "CE86SG-CS3182A-G",
                screenDiagonal = 86,
                notes = "6 physische Tasten an der rechten Frontleiste; HDMI 1 & USB-C vorne erreichbar.",
                inputs = listOf(
                    BoardInput(
                        "android", "Tafel-System (Android)", "internal",
                        "Intern · Tafelraum", "", "home", "de.fendabex.tafel.board",
                        false, SignalState.ACTIVE, "3840 × 2160 @ 60 Hz"
                    ),
                    BoardInput(
                        "ops", "Einschub-PC (OPS)", "ops",
                        "Rückseite · OPS-Schacht",
                        "com.mstar.tv.tvplayer/.TvInputService/HW_OPS", "tv_input",
                        "content://android.media.tv/passthrough/com.mstar.tv.tvplayer%2F.TvInputService%2FHW_OPS",
                        true, SignalState.ACTIVE, "3840 × 2160 @ 60 Hz"
                    ),
                    BoardInput(
                        "hdmi1", "HDMI 1 · Lehrpult", "hdmi",
                        "Vorne rechts · HDMI 1",
                        "com.mstar.tv.tvplayer/.TvInputService/HW_HDMI1", "tv_input",
                        "content://android.media.tv/passthrough/com.mstar.tv.tvplayer%2F.TvInputService%2FHW_HDMI1",
                        true, SignalState.ACTIVE, "1920 × 1080 @ 60 Hz"
                    ),
                    BoardInput(
                        "usbc1", "USB-C · Vorne (Touch + Bild)", "usbc",
                        "Vorne rechts · USB-C 65 W",
                        "com.mstar.tv.tvplayer/.TvInputService/HW_TYPEC1", "tv_input",
                        "content://android.media.tv/passthrough/com.mstar.tv.tvplayer%2F.TvInputService%2FHW_TYPEC1",
                        true, SignalState.STANDBY, "Standby · DisplayPort Alt-Mode"
                    ),
                    BoardInput(
                        "hdmi2", "HDMI 2 · Seitenanschluss", "hdmi",
                        "Seitlich links · HDMI 2",
                        "com.mstar.tv.tvplayer/.TvInputService/HW_HDMI2", "tv_input",
                        "content://android.media.tv/passthrough/com.mstar.tv.tvplayer%2F.TvInputService%2FHW_HDMI2",
                        true, SignalState.DISCONNECTED, "Kein Kabel erkannt"
                    )
                ),
                frontButtons = listOf(
                    FrontButtonMapping("btn-home", "Home-Taste", "Frontleiste · Taste 1",
                        3, 102, "KEYCODE_HOME", ButtonAction.HOME),
                    FrontButtonMapping("btn-input", "Quelle / Input", "Frontleiste · Taste 2",
                        178, 249, "KEYCODE_TV_INPUT", ButtonAction.CYCLE_INPUT),
                    FrontButtonMapping("btn-tafel", "Tafel-Direkttaste", "Frontleiste · Taste 3",
                        138, 139, "KEYCODE_F8", ButtonAction.OPEN_TAFEL),
                    FrontButtonMapping("btn-freeze", "Standbild (Freeze)", "Frontleiste · Taste 4",
                        139, 164, "KEYCODE_F9", ButtonAction.TOGGLE_FREEZE),
                    FrontButtonMapping("btn-blank", "Ruhebild (Blank)", "Frontleiste · Taste 5",
                        140, 152, "KEYCODE_F10", ButtonAction.TOGGLE_BLANK)
                ),
                quickApps = defaultQuickApps()
            ),
            BoardProfile(
                id = "promethean_ap9",
                name = "Promethean ActivPanel 9 (86″ 4K)",
                manufacturer = "Promethean",
                model = "AP9-A86-EU",
                screenDiagonal = 86,
                notes = "Mittelkonsole unten mit Tasten für Menü, Quelle, Freeze und Tafel.",
                inputs = listOf(
                    BoardInput("android", "Tafel-System (Android)", "internal",
                        "Intern · Tafelraum", "", "home", "de.fendabex.tafel.board",
                        false, SignalState.ACTIVE, "3840 × 2160 @ 60 Hz"),
                    BoardInput("ops", "OPS-Windows-Modul", "ops", "Seitlicher Einschub",
                        "com.promethean.tvinput/.OpsInputService", "tv_input",
                        "content://android.media.tv/passthrough/com.promethean.tvinput%2F.OpsInputService",
                        true, SignalState.ACTIVE, "3840 × 2160 @ 60 Hz"),
                    BoardInput("usbc1", "USB-C Front (100 W)", "usbc", "Frontkonsole Mitte",
                        "com.promethean.tvinput/.UsbC1Service", "tv_input",
                        "content://android.media.tv/passthrough/com.promethean.tvinput%2F.UsbC1Service",
                        true, SignalState.ACTIVE, "2560 × 1440 @ 60 Hz"),
                    BoardInput("hdmi1", "HDMI 1 · Vorne", "hdmi", "Frontkonsole rechts",
                        "com.promethean.tvinput/.Hdmi1Service", "tv_input",
                        "content://android.media.tv/passthrough/com.promethean.tvinput%2F.Hdmi1Service",
                        true, SignalState.DISCONNECTED, "Kein Signal")
                ),
                frontButtons = listOf(
                    FrontButtonMapping("btn-source", "Quellenwahl", "Mittelkonsole rechts 1",
                        178, 214, "KEYCODE_TV_INPUT", ButtonAction.CYCLE_INPUT),
                    FrontButtonMapping("btn-freeze", "Freeze (Schneeflocke)", "Mittelkonsole rechts 2",
                        139, 215, "KEYCODE_F9", ButtonAction.TOGGLE_FREEZE),
                    FrontButtonMapping("btn-tafel", "Tafel-Schnellstart", "Mittelkonsole links",
                        138, 216, "KEYCODE_F8", ButtonAction.OPEN_TAFEL)
                ),
                quickApps = defaultQuickApps()
            )
        )
    }
}
