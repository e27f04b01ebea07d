/*
 * Turns a project row into sync JSON and back. toJson writes deletedAt only when it is set.
 * fromJson fills a missing name or uuid with empty text and missing times with 0, and reads an
 * absent or null deletedAt as null.
 */
package com.privevia.app.sync

import org.json.JSONObject

data class ProjectChange(
    val uuid: String,
    val name: String,
    val createdAt: Long,
    val updatedAt: Long,
    val deletedAt: Long?
) {
    fun toJson(): JSONObject = JSONObject().apply {
        put("uuid", uuid)
        put("name", name)
        put("createdAt", createdAt)
        put("updatedAt", updatedAt)
        if (deletedAt != null) put("deletedAt", deletedAt)
    }

    companion object {
        fun fromJson(json: JSONObject): ProjectChange = ProjectChange(
            uuid = json.optString("uuid", ""),
            name = json.optString("name", ""),
            createdAt = json.optLong("createdAt", 0L),
            updatedAt = json.optLong("updatedAt", 0L),
            deletedAt = json.optNullableLong("deletedAt")
        )
    }
}
