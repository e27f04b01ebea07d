/*
 * Defines a Room row in projects holding a name plus creation, update and deletion times.
 */
package com.privevia.app.data

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * An id of 0 makes Room assign the key on insert.
 */
@Entity(tableName = "projects")
data class ProjectEntity(
    @PrimaryKey(autoGenerate = true) val id: Int = 0,
    val name: String,
    val createdAt: Long,
    val uuid: String = "",
    val updatedAt: Long = 0L,
    val deletedAt: Long? = null,
)
