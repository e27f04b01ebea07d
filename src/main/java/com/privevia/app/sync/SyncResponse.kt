/*
 * Parses the server's reply to a sync push: the conflicts and mediaUuidsNeeded arrays are
 * collected into lists first, and then the remaining scalar fields are read with defaults. An
 * empty object therefore gives success=false, accepted=0 and empty lists.
 */
package com.privevia.app.sync

import org.json.JSONObject

data class SyncResponse(
    val success: Boolean,
    val accepted: Int = 0,
    val lastSyncTime: Long = 0,
    val conflicts: List<SyncConflict> = emptyList(),
    val mediaUuidsNeeded: List<String> = emptyList(),
    val error: String = ""
) {
    companion object {
        fun fromJson(json: JSONObject): SyncResponse {
            val conflicts = mutableListOf<SyncConflict>()
            // An absent conflicts array leaves the list empty, but getJSONObject throws
            // JSONException if any element is not an object, so one bad entry fails the whole
            // parse.
            json.optJSONArray("conflicts")?.let { arr ->
                for (i in 0 until arr.length()) {
                    conflicts.add(SyncConflict.fromJson(arr.getJSONObject(i)))
                }
            }
            val mediaNeeded = mutableListOf<String>()
            json.optJSONArray("mediaUuidsNeeded")?.let { arr ->
                for (i in 0 until arr.length()) {
                    mediaNeeded.add(arr.getString(i))
                }
            }
            return SyncResponse(
                success = json.optBoolean("success", false),
                accepted = json.optInt("accepted", 0),
                lastSyncTime = json.optLong("lastSyncTime", 0),
                conflicts = conflicts,
                mediaUuidsNeeded = mediaNeeded,
                error = json.optString("error", "")
            )
        }
    }
}
