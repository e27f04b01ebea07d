package com.privevia.app.data

/**
 * Only name and createdAt must be given; every other field has a default.
 */
data class ProjectEntity(
    val id: Int = 0,
    val name: String,
    val createdAt: Long,
    val uuid: String = "",
    val updatedAt: Long = 0L,
    val deletedAt: Long? = null,
)
