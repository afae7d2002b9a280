/*
 * Holds one school news item read from server JSON; a highlighted item is drawn with a darker
 * accent colour on the home screen.
 */
package de.fendabex.tafel.launcher.model

import org.json.JSONObject

data class SchoolAnnouncement(
    val id: String,
    val title: String,
    val category: String,
    val dateLabel: String,
    val body: String,
    val location: String,
    val highlight: Boolean = false,
) {
    companion object {
        /**
         * Every missing text becomes an empty string, and a missing highlight becomes false.
         */
        fun fromJson(obj: JSONObject) = SchoolAnnouncement(
            id = obj.optString("id", ""),
            title = obj.optString("title", ""),
            category = obj.optString("category", ""),
            dateLabel = obj.optString("dateLabel", ""),
            body = obj.optString("body", ""),
            location = obj.optString("location", ""),
            highlight = obj.optBoolean("highlight", false),
        )
    }
}
