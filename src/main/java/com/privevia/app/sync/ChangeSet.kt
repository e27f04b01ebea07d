/*
 * Bundles change lists for six entity kinds into one sync payload and converts it to and from a
 * single JSONObject. Each key maps to a JSON array whose elements come from that entity type's own
 * toJson or fromJson, so both directions must use the same six key names.
 */
package com.privevia.app.sync

import org.json.JSONArray
import org.json.JSONObject

/**
 * 一次同步的变更集：包含六种实体的变更列表
 * （projects / categoryNodes / photoRecords / logRecords / fieldConfigs / exportRecords）。
 *
 * 序列化时：六种实体以 JSON 数组形式嵌入同一 JSONObject。
 */
data class ChangeSet(
    val projects: List<ProjectChange> = emptyList(),
    val categoryNodes: List<CategoryNodeChange> = emptyList(),
    val photoRecords: List<MediaRecordChange> = emptyList(),
    val logRecords: List<LogRecordChange> = emptyList(),
    val fieldConfigs: List<FieldConfigChange> = emptyList(),
    val exportRecords: List<ExportRecordChange> = emptyList()
) {
    fun toJson(): JSONObject = JSONObject().apply {
        // Every key is written even when its list is empty, giving for example "projects": [].
        put("projects", JSONArray().apply { projects.forEach { put(it.toJson()) } })
        put("categoryNodes", JSONArray().apply { categoryNodes.forEach { put(it.toJson()) } })
        // The key photoRecords carries MediaRecordChange items, so renaming either side needs the
        // matching change in fromJson.
        put("photoRecords", JSONArray().apply { photoRecords.forEach { put(it.toJson()) } })
        put("logRecords", JSONArray().apply { logRecords.forEach { put(it.toJson()) } })
        put("fieldConfigs", JSONArray().apply { fieldConfigs.forEach { put(it.toJson()) } })
        put("exportRecords", JSONArray().apply { exportRecords.forEach { put(it.toJson()) } })
    }

    companion object {
        fun fromJson(json: JSONObject): ChangeSet {
            // optJSONArray does not throw for an absent key, and each array element is decoded by
            // the matching entity's fromJson.
            return ChangeSet(
                projects = json.optJSONArray("projects").toList { ProjectChange.fromJson(it) },
                categoryNodes = json.optJSONArray("categoryNodes").toList { CategoryNodeChange.fromJson(it) },
                photoRecords = json.optJSONArray("photoRecords").toList { MediaRecordChange.fromJson(it) },
                logRecords = json.optJSONArray("logRecords").toList { LogRecordChange.fromJson(it) },
                fieldConfigs = json.optJSONArray("fieldConfigs").toList { FieldConfigChange.fromJson(it) },
                exportRecords = json.optJSONArray("exportRecords").toList { ExportRecordChange.fromJson(it) }
            )
        }
    }
}
