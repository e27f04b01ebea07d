/*
 * Wraps a server's rejection reason parsed from JSON. A missing reason becomes empty text.
 */
package com.privevia.app.sync

import org.json.JSONObject

/** A record the server did not accept, with the server's reason. */
data class SyncConflict(val reason: String) {
    companion object {
        fun fromJson(json: JSONObject): SyncConflict = SyncConflict(json.optString("reason", ""))
    }
}
