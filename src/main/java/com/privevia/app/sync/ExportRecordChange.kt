/*
 * Carries one export record change and converts it to and from JSON. toJson writes the deletedAt
 * key only when that value is set. fromJson reads the same keys back and uses defaults when a key
 * is missing.
 */
package com.privevia.app.sync

import org.json.JSONObject

data class ExportRecordChange(
    val uuid: String,
    val exportedAt: Long,
    val exportPath: String,
    val status: String,
    val updatedAt: Long,
    val deletedAt: Long?
) {
    fun toJson(): JSONObject {
        return JSONObject().apply {
            put("uuid", uuid)
            put("exportedAt", exportedAt)
            put("exportPath", exportPath)
            put("status", status)
            put("updatedAt", updatedAt)
            deletedAt?.let { put("deletedAt", it) }
        }
    }

    companion object {
        /**
         * The string and time fields use opt lookups, so a missing key gives a default value
         * instead of an exception.
         */
        fun fromJson(json: JSONObject): ExportRecordChange {
            return ExportRecordChange(
                uuid = json.optString("uuid", ""),
                exportedAt = json.optLong("exportedAt", 0L),
                exportPath = json.optString("exportPath", ""),
                status = json.optString("status", ""),
                updatedAt = json.optLong("updatedAt", 0L),
                deletedAt = json.optNullableLong("deletedAt")
            )
        }
    }
}
