/*
 * Defines the Room table log_records, with one row per logged event for a node, holding its time,
 * optional coordinates and equipment details as text, plus uuid, updatedAt and deletedAt fields
 * that have defaults.
 */
package com.privevia.app.data

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * An id left at 0 lets Room assign the key on insert. Coordinates may be null, but locationText
 * and every equipment field must be non-null strings.
 */
@Entity(tableName = "log_records")
data class LogRecordEntity(
    @PrimaryKey(autoGenerate = true) val id: Int = 0,
    val nodeId: Int,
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
    val uuid: String = "",
    val updatedAt: Long = 0L,
    val deletedAt: Long? = null
)
