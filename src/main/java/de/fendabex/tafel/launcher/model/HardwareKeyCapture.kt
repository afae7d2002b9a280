/*
 * Records one hardware key press together with the input device it came from and when it was seen,
 * and writes it to a JSONObject.
 */
package de.fendabex.tafel.launcher.model

import org.json.JSONException
import org.json.JSONObject

/**
 * timestampMs is set from the clock at construction, and copy() keeps the existing value unless a
 * new one is passed.
 */
data class HardwareKeyCapture(
    val keyCode: Int,
    val scanCode: Int,
    val keyName: String,
    val deviceName: String,
    val vendorId: Int = 0,
    val productId: Int = 0,
    val timestampMs: Long = System.currentTimeMillis()
) {
    @Throws(JSONException::class)
    fun toJson(): JSONObject = JSONObject()
        .put("keyCode", keyCode)
        .put("scanCode", scanCode)
        .put("keyName", keyName)
        .put("deviceName", deviceName)
        .put("vendorId", vendorId)
        .put("productId", productId)
        .put("timestampMs", timestampMs)
}
