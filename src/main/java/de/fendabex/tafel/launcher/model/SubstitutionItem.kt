/*
 * Models one entry of a substitution plan read from JSON, and typeLabel turns its type code into a
 * German label for display.
 */
package de.fendabex.tafel.launcher.model

import org.json.JSONObject

data class SubstitutionItem(
    val id: String,
    val date: String,
    val period: Int,
    val className: String,
    val subject: String,
    val teacher: String,
    val room: String,
    val replacementRoom: String,
    val type: String,   // "substitution" | "exam" | "room_change" | "cancelled"
    val note: String,
) {
    /**
     * Only the four known codes get their own label, so any other value, including an empty
     * string, shows as "Hinweis".
     */
    fun typeLabel(): String = when (type) {
        "exam"        -> "Klausur"
        "room_change" -> "Raumwechsel"
        "cancelled"   -> "Entfall"
        "substitution"-> "Vertretung"
        else          -> "Hinweis"
    }

    companion object {
        /**
         * Missing keys become empty strings, period 1 and type "substitution", so a sparse object
         * still builds an item without throwing.
         */
        fun fromJson(obj: JSONObject) = SubstitutionItem(
            id              = obj.optString("id", ""),
            date            = obj.optString("date", ""),
            period          = obj.optInt("period", 1),
            className       = obj.optString("className", ""),
            subject         = obj.optString("subject", ""),
            teacher         = obj.optString("teacher", ""),
            room            = obj.optString("room", ""),
            replacementRoom = obj.optString("replacementRoom", ""),
            type            = obj.optString("type", "substitution"),
            note            = obj.optString("note", ""),
        )
    }
}
