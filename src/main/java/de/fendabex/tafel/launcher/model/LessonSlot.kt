/*
 * Holds one lesson of the timetable, read from server JSON; the launcher prints it as a single
 * line and marks a room change.
 */
package de.fendabex.tafel.launcher.model

import org.json.JSONObject

data class LessonSlot(
    val period: Int,
    val startTime: String,
    val endTime: String,
    val schoolClass: String,
    val subject: String,
    val teacher: String,
    val room: String,
    val isRoomChange: Boolean = false,
) {
    companion object {
        /**
         * A missing period becomes 1, missing text fields become empty strings and a missing
         * isRoomChange becomes false.
         */
        fun fromJson(obj: JSONObject) = LessonSlot(
            period = obj.optInt("period", 1),
            startTime = obj.optString("startTime", ""),
            endTime = obj.optString("endTime", ""),
            schoolClass = obj.optString("schoolClass", ""),
            subject = obj.optString("subject", ""),
            teacher = obj.optString("teacher", ""),
            room = obj.optString("room", ""),
            isRoomChange = obj.optBoolean("isRoomChange", false),
        )
    }
}
