/*
 * Room row recording one export's time, output path and status text; uuid and updatedAt default to
 * blank and 0.
 */
package com.privevia.app.data

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "export_records")
data class ExportRecordEntity(
    @PrimaryKey(autoGenerate = true) val id: Int = 0,
    val exportedAt: Long,
    val exportPath: String,
    val status: String,
    val uuid: String = "",
    val updatedAt: Long = 0,
    val deletedAt: Long? = null,
)
