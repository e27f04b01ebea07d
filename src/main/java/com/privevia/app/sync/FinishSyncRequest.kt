/*
 * Holds the summary of a finished sync: the sync, device and mode, with counts of uploaded,
 * skipped, not-found and expected items.
 */
package com.privevia.app.sync

import org.json.JSONObject

data class FinishSyncRequest(
    val syncId: String,
    val deviceId: String,
    val deviceName: String,
    val mode: String,
    val uploaded: Int,
    val skipped: Int,
    val notFound: Int,
    val expected: Int
) {
    /**
     * Writes every property under a key equal to its name, and no field is optional.
     */
    fun toJson(): JSONObject {
        val json = JSONObject()
        json.put("syncId", syncId)
        json.put("deviceId", deviceId)
        json.put("deviceName", deviceName)
        json.put("mode", mode)
        json.put("uploaded", uploaded)
        json.put("skipped", skipped)
        json.put("notFound", notFound)
        json.put("expected", expected)
        return json
    }
}
