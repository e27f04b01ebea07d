/*
 * Moves one media record across the sync boundary as JSON. toJson writes every field but leaves
 * out nullable fields that are null. fromJson rebuilds the record and never throws on missing
 * keys: an absent string becomes empty text, an absent mediaType becomes PHOTO, an absent time
 * becomes 0, and absent or null nullable fields stay null through the optNullable helpers. A round
 * trip keeps every value. Missing data does not come back as it went in, because it turns into
 * defaults rather than nulls.
 */
package com.privevia.app.sync

import org.json.JSONObject

/**
 * A photo or video record; the file itself travels separately (SyncClient.uploadMedia and
 * downloadMedia).
 */
data class MediaRecordChange(
    val uuid: String,
    val nodeUuid: String,
    val logUuid: String? = null,
    val originalName: String?,
    val fileName: String,
    val relativePath: String,
    val mediaType: String,
    val capturedAt: Long,
    val latitude: Double?,
    val longitude: Double?,
    val locationText: String,
    val remark: String,
    val compressedPath: String?,
    val updatedAt: Long,
    val deletedAt: Long?
) {
    /**
     * Key names here must match the ones fromJson reads, or a field silently falls back to its
     * default on the other side.
     */
    fun toJson(): JSONObject = JSONObject().apply {
        put("uuid", uuid)
        put("nodeUuid", nodeUuid)
        // A null optional field is left out, not written as JSON null. fromJson reads both cases
        // as null through isNull.
        logUuid?.let { put("logUuid", it) }
        originalName?.let { put("originalName", it) }
        put("fileName", fileName)
        put("relativePath", relativePath)
        put("mediaType", mediaType)
        put("capturedAt", capturedAt)
        latitude?.let { put("latitude", it) }
        longitude?.let { put("longitude", it) }
        put("locationText", locationText)
        put("remark", remark)
        compressedPath?.let { put("compressedPath", it) }
        put("updatedAt", updatedAt)
        deletedAt?.let { put("deletedAt", it) }
    }

    companion object {
        /**
         * A payload with no uuid comes back with an empty uuid rather than failing. For example,
         * an object holding only fileName gives uuid "", mediaType PHOTO, capturedAt 0 and every
         * nullable field null.
         */
        fun fromJson(json: JSONObject): MediaRecordChange = MediaRecordChange(
            uuid = json.optString("uuid", ""),
            nodeUuid = json.optString("nodeUuid", ""),
            logUuid = json.optNullableString("logUuid"),
            originalName = json.optNullableString("originalName"),
            fileName = json.optString("fileName", ""),
            relativePath = json.optString("relativePath", ""),
            mediaType = json.optString("mediaType", "PHOTO"),
            capturedAt = json.optLong("capturedAt", 0L),
            latitude = json.optNullableDouble("latitude"),
            longitude = json.optNullableDouble("longitude"),
            locationText = json.optString("locationText", ""),
            remark = json.optString("remark", ""),
            compressedPath = json.optNullableString("compressedPath"),
            updatedAt = json.optLong("updatedAt", 0L),
            deletedAt = json.optNullableLong("deletedAt")
        )
    }
}
