package de.fendabex.tafel.launcher.model

import org.json.JSONObject

/**
 * A quick-start entry: the app's package, or else its web address (a path is relative to the
 * server), with a symbol for when the app is missing.
 */
data class QuickAppItem(
    val id: String,
    val label: String,
    val subtitle: String,
    val packageName: String,
    val webUrl: String,
    val symbol: String
) {
    /**
     * Writes the same keys fromJson reads.
     */
    fun toJson(): JSONObject = JSONObject()
        .put("id", id)
        .put("label", label)
        .put("subtitle", subtitle)
        .put("packageName", packageName)
        .put("webUrl", webUrl)
        .put("symbol", symbol)

    companion object {
        // The label defaults to "App" and the symbol to "▶". With both package and web address
        // empty, openApp returns false for this entry.
        fun fromJson(obj: JSONObject) = QuickAppItem(
            id = obj.optString("id", ""),
            label = obj.optString("label", "App"),
            subtitle = obj.optString("subtitle", ""),
            packageName = obj.optString("packageName", ""),
            webUrl = obj.optString("webUrl", ""),
            symbol = obj.optString("symbol", "▶")
        )
    }
}
