package com.privevia.app.data

/**
 * Latitude and longitude may be null, yet locationText is required, so every record carries
 * location text.
 */
data class PhotoRecordEntity(
    val id: Int = 0,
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
