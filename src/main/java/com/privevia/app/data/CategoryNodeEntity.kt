/*
 * Room row for one category node in a project, ordered by sortOrder; parentId holds another node's
 * id or null.
 */
package com.privevia.app.data

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "category_nodes")
data class CategoryNodeEntity(
    @PrimaryKey(autoGenerate = true) val id: Int = 0,
    val projectId: Int,
    val parentId: Int?,
    val name: String,
    val sortOrder: Int,
    val createdAt: Long,
    val updatedAt: Long,
    val uuid: String = "",
    val deletedAt: Long? = null,
)
