/*
 * Room row giving a project's field key a display name and sort position; uuid and updatedAt
 * default to blank and 0.
 */
package com.privevia.app.data

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "field_configs")
data class FieldConfigEntity(
    @PrimaryKey(autoGenerate = true) val id: Int = 0,
    val projectId: Int,
    val fieldKey: String,
    val displayName: String,
    val sortOrder: Int,
    val uuid: String = "",
    val updatedAt: Long = 0,
    val deletedAt: Long? = null,
)
