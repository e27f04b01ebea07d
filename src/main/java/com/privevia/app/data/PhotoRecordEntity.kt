/*
 * Defines a Room row in photo_records for one captured media file tied to a node, with an optional
 * log link, nullable coordinates, a remark and an optional compressed copy path.
 */
package com.privevia.app.data

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Leaving id at 0 lets Room generate the key on insert; mediaType defaults to PHOTO and syncState
 * to LOCAL.
 */
@Entity(tableName = "photo_records")
data class PhotoRecordEntity(
    @PrimaryKey(autoGenerate = true) val id: Int = 0,
    val nodeId: Int,
    val logId: Int? = null,
    val filePath: String,
    val fileName: String,
    val capturedAt: Long,
    val latitude: Double?,
    val longitude: Double?,
    val locationText: String,
    val remark: String,
    val mediaType: String = "PHOTO",
    val compressedPath: String? = null,
    val uuid: String = "",
    val updatedAt: Long = 0L,
    val deletedAt: Long? = null,
    val syncState: String = "LOCAL",
)
