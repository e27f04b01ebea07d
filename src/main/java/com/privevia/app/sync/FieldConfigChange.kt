/*
 * Carries one field configuration record for sync and converts it to and from org.json objects,
 * using key names that match its properties.
 */
package com.privevia.app.sync

import org.json.JSONObject

data class FieldConfigChange(
    val uuid: String,
    val projectUuid: String,
    val fieldKey: String,
    val displayName: String,
    val sortOrder: Int,
    val updatedAt: Long,
    val deletedAt: Long?
) {
    companion object {
        /**
         * Missing keys fall back to empty strings, a zero sort order and a zero updatedAt instead
         * of throwing, so a partial object still yields a change.
         */
        fun fromJson(json: JSONObject): FieldConfigChange {
            return FieldConfigChange(
                uuid = json.optString("uuid", ""),
                projectUuid = json.optString("projectUuid", ""),
                fieldKey = json.optString("fieldKey", ""),
                displayName = json.optString("displayName", ""),
                sortOrder = json.optInt("sortOrder", 0),
                updatedAt = json.optLong("updatedAt", 0),
                deletedAt = json.optNullableLong("deletedAt")
            )
        }
    }

    fun toJson(): JSONObject {
        val json = JSONObject()
        json.put("uuid", uuid)
        json.put("projectUuid", projectUuid)
        json.put("fieldKey", fieldKey)
        json.put("displayName", displayName)
        json.put("sortOrder", sortOrder)
        json.put("updatedAt", updatedAt)
        // A null deletedAt leaves the key out entirely rather than writing a null value.
        if (deletedAt != null) json.put("deletedAt", deletedAt)
        return json
    }
}
