/*
 * Parses the server's reply to a pull request into an immutable value. Each missing or wrongly
 * typed field falls back to its default, so a partial reply yields success=false rather than an
 * exception.
 */
package com.privevia.app.sync

import org.json.JSONObject

data class SyncPullResponse(
    val success: Boolean,
    val timestamp: Long = 0,
    val mode: String = "incremental",
    val changes: ChangeSet = ChangeSet(),
    val error: String = ""
) {
    companion object {
        fun fromJson(json: JSONObject): SyncPullResponse {
            return SyncPullResponse(
                success = json.optBoolean("success", false),
                timestamp = json.optLong("timestamp", 0),
                mode = json.optString("mode", "incremental"),
                changes = json.optJSONObject("changes")?.let { ChangeSet.fromJson(it) } ?: ChangeSet(),
                error = json.optString("error", "")
            )
        }
    }
}
