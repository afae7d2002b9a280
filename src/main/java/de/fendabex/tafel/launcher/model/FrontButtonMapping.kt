/*
 * Binds one physical front button, identified by key code, scan code and key name, to the
 * ButtonAction it triggers, and converts that binding to and from a JSONObject. toJson writes the
 * action as its id, and fromJson turns that id back into an entry through ButtonAction.fromId.
 */
package de.fendabex.tafel.launcher.model

import org.json.JSONException
import org.json.JSONObject

data class FrontButtonMapping(
    val id: String,
    val label: String,
    val physicalPosition: String,
    val keyCode: Int,
    val scanCode: Int,
    val keyName: String,
    val action: ButtonAction
) {
    @Throws(JSONException::class)
    fun toJson(): JSONObject = JSONObject()
        .put("id", id)
        .put("label", label)
        .put("physicalPosition", physicalPosition)
        .put("keyCode", keyCode)
        .put("scanCode", scanCode)
        .put("keyName", keyName)
        .put("action", action.id)

    companion object {
        // Each missing field gets a default instead of an error. keyName falls back to a "key"
        // field before its own default, and an unrecognised action id ends up as OPEN_TAFEL.
        fun fromJson(obj: JSONObject) = FrontButtonMapping(
            id = obj.optString("id", "btn"),
            label = obj.optString("label", "Frontschalter"),
            physicalPosition = obj.optString("physicalPosition", "Vorderseite"),
            keyCode = obj.optInt("keyCode", 0),
            scanCode = obj.optInt("scanCode", 0),
            keyName = obj.optString("keyName", obj.optString("key", "")),
            action = ButtonAction.fromId(obj.optString("action", ButtonAction.OPEN_TAFEL.id))
        )
    }
}
