package de.fendabex.tafel.launcher.model

import org.json.JSONObject

/**
 * A command of the central server's device management, e.g. "install_app" with the APK's "url"
 * and "label" in its payload.
 */
data class MdmCommand(
    val id: String,
    val type: String,
    val payload: JSONObject
) {
    companion object {
        /**
         * A missing or non-object payload becomes an empty object, so payload reads never meet
         * null.
         */
        fun fromJson(obj: JSONObject) = MdmCommand(
            id = obj.optString("id", ""),
            type = obj.optString("type", ""),
            payload = obj.optJSONObject("payload") ?: JSONObject()
        )
    }
}
