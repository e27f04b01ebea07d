/*
 * Converts one category node change to and from a JSONObject for sync, with fromJson reading back
 * the same keys that toJson writes.
 */
package com.privevia.app.sync

import org.json.JSONObject

/**
 * 层级节点变更。
 *
 * parentUuid 为空时不写入 JSON。
 */
data class CategoryNodeChange(
    val uuid: String,
    val parentUuid: String?,
    val name: String,
    val sortOrder: Int,
    val createdAt: Long,
    val updatedAt: Long,
    val deletedAt: Long?
) {
    fun toJson(): JSONObject = JSONObject().apply {
        put("uuid", uuid)
        // A null parentUuid leaves the key out instead of writing a JSON null; deletedAt below is
        // handled the same way.
        if (parentUuid != null) put("parentUuid", parentUuid)
        put("name", name)
        put("sortOrder", sortOrder)
        put("createdAt", createdAt)
        put("updatedAt", updatedAt)
        if (deletedAt != null) put("deletedAt", deletedAt)
    }

    companion object {
        fun fromJson(json: JSONObject): CategoryNodeChange {
            // Missing keys fall back to defaults (empty uuid and name, zero sortOrder and
            // timestamps), so a sparse entry still builds an object.
            return CategoryNodeChange(
                uuid = json.optString("uuid", ""),
                parentUuid = json.optNullableString("parentUuid"),
                name = json.optString("name", ""),
                sortOrder = json.optInt("sortOrder", 0),
                createdAt = json.optLong("createdAt", 0L),
                updatedAt = json.optLong("updatedAt", 0L),
                deletedAt = json.optNullableLong("deletedAt")
            )
        }
    }
}
