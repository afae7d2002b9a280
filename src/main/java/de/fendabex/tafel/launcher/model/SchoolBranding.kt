/*
 * Holds a school's display names and accent color, and builds them from optional JSON through
 * fromJson.
 */
package de.fendabex.tafel.launcher.model

import org.json.JSONObject

data class SchoolBranding(
    val schoolName: String = "Lindenhof-Schule",
    val systemTitle: String = "BoardControl",
    val subTitle: String = "Digitales Tafel-System",
    val accentColor: String = "#38BDF8",
) {
    companion object {
        fun fromJson(obj: JSONObject?): SchoolBranding {
            // A null object and a missing key both yield the constructor defaults, because the
            // fallback strings here match them.
            if (obj == null) return SchoolBranding()
            return SchoolBranding(
                schoolName = obj.optString("schoolName", "Lindenhof-Schule"),
                systemTitle = obj.optString("systemTitle", "BoardControl"),
                subTitle = obj.optString("subTitle", "Digitales Tafel-System"),
                accentColor = obj.optString("accentColor", "#38BDF8"),
            )
        }
    }
}
