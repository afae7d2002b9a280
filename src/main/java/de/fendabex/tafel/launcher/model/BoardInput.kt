/*
 * Holds one board video input as a data class and converts it to and from JSON. toJson writes the
 * signal state as its code, and fromJson reads the same ten keys back, filling in defaults
 * wherever a key is missing.
 */
package de.fendabex.tafel.launcher.model

import org.json.JSONObject

/**
 * One video input of a board: where it sits, how the board switches to it and its signal state.
 */
data class BoardInput(
    val id: String,
    val label: String,
    val type: String,   // "internal" | "ops" | "hdmi" | "usbc"
    val position: String,
    val tvInputId: String,
    val switchMethod: String,   // "home" | "tv_input"
    val switchTarget: String,
    val previewSupported: Boolean,
    val signalState: SignalState,
    val signalDetail: String
) {
    fun toJson(): JSONObject = JSONObject()
        .put("id", id)
        .put("label", label)
        .put("type", type)
        .put("position", position)
        .put("tvInputId", tvInputId)
        .put("switchMethod", switchMethod)
        .put("switchTarget", switchTarget)
        .put("previewSupported", previewSupported)
        .put("signalState", signalState.code)
        .put("signalDetail", signalDetail)

    companion object {
        // Missing keys fall back to defaults: type becomes "hdmi", switchMethod becomes "tv_input"
        // and previewSupported becomes false. A missing label takes the id, or "Eingang" when the
        // id is missing too. So {"id":"ops"} yields label "ops", and {} yields label "Eingang"
        // with an empty id.
        fun fromJson(obj: JSONObject) = BoardInput(
            id = obj.optString("id", ""),
            label = obj.optString("label", obj.optString("id", "Eingang")),
            type = obj.optString("type", "hdmi"),
            position = obj.optString("position", ""),
            tvInputId = obj.optString("tvInputId", ""),
            switchMethod = obj.optString("switchMethod", "tv_input"),
            switchTarget = obj.optString("switchTarget", ""),
            previewSupported = obj.optBoolean("previewSupported", false),
            signalState = SignalState.fromCode(obj.optString("signalState")),
            signalDetail = obj.optString("signalDetail", "")
        )
    }
}
