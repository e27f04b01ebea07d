/*
 * Carries one log record's full set of fields between the sync layer and JSON. toJson writes each
 * field under a key equal to its property name, and fromJson reads those same keys back, so both
 * must change together when a field is added or renamed. Null latitude, longitude and deletedAt
 * are left out of the JSON rather than written as JSON null.
 */
package com.privevia.app.sync

import org.json.JSONObject

/**
 * Every text field is non-null, and fromJson turns absent text into an empty string, so a missing
 * key cannot be told apart from an empty value once parsed.
 */
data class LogRecordChange(
        val uuid: String,
        val nodeUuid: String,
        val eventTime: Long,
        val latitude: Double?,
        val longitude: Double?,
        val locationText: String,
        val event: String,
        val people: String,
        val notes: String,
        val deviceName: String,
        val model: String,
        val technicalParameters: String,
        val capacity: String,
        val motorVoltage: String,
        val ratedPower: String,
        val ratedCurrent: String,
        val motorSpeed: String,
        val pressure: String,
        val ratio: String,
        val source: String,
        val updatedAt: Long,
        val deletedAt: Long?
) {
    fun toJson(): JSONObject =
            JSONObject().apply {
                put("uuid", uuid)
                put("nodeUuid", nodeUuid)
                put("eventTime", eventTime)
                // A null coordinate produces no key at all, and each coordinate is checked on its
                // own, so the output can hold one coordinate without the other.
                latitude?.let { put("latitude", it) }
                longitude?.let { put("longitude", it) }
                put("locationText", locationText)
                put("event", event)
                put("people", people)
                put("notes", notes)
                put("deviceName", deviceName)
                put("model", model)
                put("technicalParameters", technicalParameters)
                put("capacity", capacity)
                put("motorVoltage", motorVoltage)
                put("ratedPower", ratedPower)
                put("ratedCurrent", ratedCurrent)
                put("motorSpeed", motorSpeed)
                put("pressure", pressure)
                put("ratio", ratio)
                put("source", source)
                put("updatedAt", updatedAt)
                deletedAt?.let { put("deletedAt", it) }
            }

    companion object {
        /**
         * Never fails on missing keys: absent strings become empty and absent eventTime or
         * updatedAt become 0, so a malformed payload still yields a record, possibly with an empty
         * uuid, and callers needing a valid record must check it themselves.
         */
        fun fromJson(json: JSONObject): LogRecordChange =
                LogRecordChange(
                        uuid = json.optString("uuid", ""),
                        nodeUuid = json.optString("nodeUuid", ""),
                        eventTime = json.optLong("eventTime", 0L),
                        latitude = json.optNullableDouble("latitude"),
                        longitude = json.optNullableDouble("longitude"),
                        locationText = json.optString("locationText", ""),
                        event = json.optString("event", ""),
                        people = json.optString("people", ""),
                        notes = json.optString("notes", ""),
                        deviceName = json.optString("deviceName", ""),
                        model = json.optString("model", ""),
                        technicalParameters = json.optString("technicalParameters", ""),
                        capacity = json.optString("capacity", ""),
                        motorVoltage = json.optString("motorVoltage", ""),
                        ratedPower = json.optString("ratedPower", ""),
                        ratedCurrent = json.optString("ratedCurrent", ""),
                        motorSpeed = json.optString("motorSpeed", ""),
                        pressure = json.optString("pressure", ""),
                        ratio = json.optString("ratio", ""),
                        source = json.optString("source", ""),
                        updatedAt = json.optLong("updatedAt", 0L),
                        deletedAt = json.optNullableLong("deletedAt")
                )
    }
}
