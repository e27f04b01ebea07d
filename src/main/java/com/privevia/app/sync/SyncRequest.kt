/*
 * Serializes an outgoing sync push into a JSONObject, with mode defaulting to incremental and the
 * change set nested under changes through its own toJson.
 */
package com.privevia.app.sync

import org.json.JSONObject

data class SyncRequest(
    val deviceId: String,
    val projectName: String,
    val mode: String = "incremental",
    val deviceName: String = "",
    val syncId: String = "",
    val changes: ChangeSet
) {
    fun toJson(): JSONObject = JSONObject().apply {
        put("deviceId", deviceId)
        put("projectName", projectName)
        put("mode", mode)
        put("deviceName", deviceName)
        // An empty syncId leaves the key out entirely, so the server sees no field rather than a
        // blank string.
        if (syncId.isNotEmpty()) put("syncId", syncId)
        put("changes", changes.toJson())
    }
}
