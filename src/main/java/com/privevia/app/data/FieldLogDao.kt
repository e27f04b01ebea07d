/*
 * Room data-access interface over six tables: projects, category nodes, photo records, log
 * records, export records and field configs. Change tracking rests on updatedAt. The soft-delete,
 * restore and uuid-repair queries write it, and each *Since query returns rows with updatedAt
 * strictly above a watermark, soft-deleted rows included, so edits and deletions both surface in
 * one delta pass. Photo and log listings hide rows with deletedAt set, while node listings and
 * counts do not. Whole-table reads and wipes ignore deletion state altogether.
 */
package com.privevia.app.data

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update

@Dao
interface FieldLogDao {
    /**
     * Nothing here orders the rows, so if several projects share a name, which one LIMIT 1 returns
     * is not fixed.
     */
    @Query("SELECT * FROM projects WHERE name = :name LIMIT 1")
    suspend fun findProject(name: String) : ProjectEntity?
    @Query("SELECT * FROM projects WHERE uuid = :uuid LIMIT 1")
    suspend fun findProjectByUuid(uuid: String) : ProjectEntity?
    @Insert
    suspend fun insertProject(project: ProjectEntity) : Long

    @Update
    suspend fun updateProject(project: ProjectEntity)

    /**
     * Bumping updatedAt together with the uuid makes the repaired row come back in
     * getProjectsSince for any watermark below the new updatedAt.
     */
    @Query("UPDATE projects SET uuid = :newUuid, updatedAt = :updatedAt WHERE id = :id")
    suspend fun fixProjectUuid(id: Int, newUuid: String, updatedAt: Long)

    /**
     * The comparison is strict, so a row whose updatedAt equals since is left out.
     */
    @Query("SELECT * FROM projects WHERE updatedAt > :since ORDER BY id")
    suspend fun getProjectsSince(since: Long) : List<ProjectEntity>

    @Insert
    suspend fun insertNode(node: CategoryNodeEntity) : Long

    @Update
    suspend fun updateNode(node: CategoryNodeEntity)

    /**
     * There is no deletedAt filter, so soft-deleted nodes are listed too; nodes with equal
     * sortOrder fall back to name order.
     */
    @Query("SELECT * FROM category_nodes WHERE projectId = :projectId ORDER BY sortOrder, name")
    suspend fun getNodes(projectId: Int) : List<CategoryNodeEntity>

    /**
     * Deleted nodes are included so their removal reaches the caller; ordering by projectId then
     * id keeps each project's rows together.
     */
    @Query("SELECT * FROM category_nodes WHERE updatedAt > :since ORDER BY projectId, id")
    suspend fun getNodesSince(since: Long) : List<CategoryNodeEntity>

    // "IS" also matches when both sides are NULL (top-level nodes)
    @Query("SELECT COUNT(*) FROM category_nodes WHERE projectId = :projectId AND parentId IS :parentId")
    suspend fun countSiblings(projectId: Int, parentId: Int?) : Int

    /**
     * Counts soft-deleted photos as well as live ones.
     */
    @Query("SELECT COUNT(*) FROM photo_records WHERE nodeId = :nodeId")
    suspend fun countPhotos(nodeId: Int) : Int

    /**
     * Counts soft-deleted logs as well as live ones.
     */
    @Query("SELECT COUNT(*) FROM log_records WHERE nodeId = :nodeId")
    suspend fun countLogs(nodeId: Int) : Int

    /**
     * Soft-deleted nodes are counted too.
     */
    @Query("SELECT COUNT(*) FROM category_nodes WHERE projectId = :projectId")
    suspend fun countNodes(projectId: Int) : Int

    /**
     * Copying deletedAt into updatedAt makes the deletion visible to getNodesSince; this statement
     * leaves child nodes, photos and logs untouched.
     */
    @Query("UPDATE category_nodes SET deletedAt = :deletedAt, updatedAt = :deletedAt WHERE id = :nodeId")
    suspend fun softDeleteNode(nodeId: Int, deletedAt: Long)

    @Query("UPDATE category_nodes SET uuid = :newUuid, updatedAt = :updatedAt WHERE id = :id")
    suspend fun fixNodeUuid(id: Int, newUuid: String, updatedAt: Long)

    /**
     * Soft-deleted children are counted as well, since only parentId is matched.
     */
    @Query("SELECT COUNT(*) FROM category_nodes WHERE parentId = :nodeId")
    suspend fun countChildren(nodeId: Int) : Int

    /**
     * Returns the node whether or not it is soft-deleted.
     */
    @Query("SELECT * FROM category_nodes WHERE uuid = :uuid LIMIT 1")
    suspend fun findNodeByUuid(uuid: String) : CategoryNodeEntity?

    @Insert
    suspend fun insertPhoto(photo: PhotoRecordEntity) : Long

    @Update
    suspend fun updatePhoto(photo: PhotoRecordEntity)

    /**
     * As with the other uuid repairs, the updatedAt bump pushes the row into the next
     * getPhotosSince result.
     */
    @Query("UPDATE photo_records SET uuid = :newUuid, updatedAt = :updatedAt WHERE id = :id")
    suspend fun fixPhotoUuid(id: Int, newUuid: String, updatedAt: Long)

    /**
     * Live photos only, grouped by node and in capture order within each node.
     */
    @Query("SELECT * FROM photo_records WHERE deletedAt IS NULL ORDER BY nodeId, capturedAt")
    suspend fun getPhotos() : List<PhotoRecordEntity>

    /**
     * No ORDER BY, so the order of the deleted photos is not fixed.
     */
    @Query("SELECT * FROM photo_records WHERE deletedAt IS NOT NULL")
    suspend fun getDeletedPhotos() : List<PhotoRecordEntity>

    /**
     * Unlike getPhotos, this includes soft-deleted photos, so deletions show up in a delta.
     */
    @Query("SELECT * FROM photo_records WHERE updatedAt > :since ORDER BY nodeId, capturedAt")
    suspend fun getPhotosSince(since: Long) : List<PhotoRecordEntity>

    /**
     * With deletedAt = 1000, updatedAt also becomes 1000, so getPhotosSince(999) returns the photo
     * but getPhotosSince(1000) does not.
     */
    @Query("UPDATE photo_records SET deletedAt = :deletedAt, updatedAt = :deletedAt WHERE id = :photoId")
    suspend fun softDeletePhoto(photoId: Int, deletedAt: Long)

    /**
     * Clearing deletedAt and writing nodeId in one statement lets a photo come back under a
     * different node than the one it had.
     */
    @Query("UPDATE photo_records SET deletedAt = NULL, nodeId = :nodeId, updatedAt = :updatedAt WHERE id = :photoId")
    suspend fun restorePhoto(photoId: Int, nodeId: Int, updatedAt: Long)

    /**
     * The row is gone afterwards, so nothing of it appears in any later getPhotosSince result.
     */
    @Query("DELETE FROM photo_records WHERE id = :photoId")
    suspend fun permanentlyDeletePhoto(photoId: Int)

    /**
     * softDeletePhoto sets updatedAt to the deletion time, so this selects photos deleted
     * before cutoff, unless something else has touched updatedAt since.
     */
    @Query("SELECT * FROM photo_records WHERE deletedAt IS NOT NULL AND updatedAt < :cutoff")
    suspend fun getExpiredDeletedPhotos(cutoff: Long) : List<PhotoRecordEntity>

    /**
     * Matches live and soft-deleted photos alike.
     */
    @Query("SELECT * FROM photo_records WHERE uuid = :uuid LIMIT 1")
    suspend fun findPhotoByUuid(uuid: String) : PhotoRecordEntity?

    @Insert
    suspend fun insertLog(log: LogRecordEntity) : Long

    @Update
    suspend fun updateLog(log: LogRecordEntity)

    @Query("UPDATE log_records SET uuid = :newUuid, updatedAt = :updatedAt WHERE id = :id")
    suspend fun fixLogUuid(id: Int, newUuid: String, updatedAt: Long)

    /**
     * Live logs only, grouped by node and ordered by eventTime within each node.
     */
    @Query("SELECT * FROM log_records WHERE deletedAt IS NULL ORDER BY nodeId, eventTime")
    suspend fun getLogs() : List<LogRecordEntity>

    /**
     * Soft-deleted logs are included so their deletion is carried in the delta.
     */
    @Query("SELECT * FROM log_records WHERE updatedAt > :since ORDER BY nodeId, eventTime")
    suspend fun getLogsSince(since: Long) : List<LogRecordEntity>

    /**
     * The deletion time also becomes updatedAt, which puts the log into the next getLogsSince
     * result.
     */
    @Query("UPDATE log_records SET deletedAt = :deletedAt, updatedAt = :deletedAt WHERE id = :logId")
    suspend fun softDeleteLog(logId: Int, deletedAt: Long)

    /**
     * Matches live and soft-deleted logs alike.
     */
    @Query("SELECT * FROM log_records WHERE uuid = :uuid LIMIT 1")
    suspend fun findLogByUuid(uuid: String) : LogRecordEntity?

    @Query("SELECT * FROM log_records WHERE nodeId = :nodeId AND deletedAt IS NULL ORDER BY id DESC LIMIT 1")
    suspend fun getNodeLog(nodeId: Int) : LogRecordEntity?

    @Query("SELECT * FROM log_records WHERE nodeId = :nodeId AND eventTime >= :dayStart AND eventTime < :dayEnd AND deletedAt IS NULL LIMIT 1")
    suspend fun getNodeLogForDate(nodeId: Int, dayStart: Long, dayEnd: Long) : LogRecordEntity?

    @Query("SELECT * FROM log_records WHERE nodeId = :nodeId AND deletedAt IS NULL ORDER BY id")
    suspend fun getNodeLogsByNode(nodeId: Int) : List<LogRecordEntity>

    /**
     * This soft-deletes every live log of the node except keepId. Rows that are already deleted
     * keep their updatedAt, so they do not show up again in
     * getLogsSince.
     */
    @Query("UPDATE log_records SET deletedAt = :deletedAt, updatedAt = :deletedAt WHERE nodeId = :nodeId AND deletedAt IS NULL AND id != :keepId")
    suspend fun softDeleteDuplicateNodeLogs(nodeId: Int, keepId: Int, deletedAt: Long)

    /**
     * This removes the node's other rows for good, including soft-deleted logs.
     */
    @Query("DELETE FROM log_records WHERE nodeId = :nodeId AND id != :keepId")
    suspend fun deleteDuplicateNodeLogs(nodeId: Int, keepId: Int)

    /**
     * Returns the SQLite rowid of the new row, which for an integer primary key is that key.
     */
    @Insert
    suspend fun insertExport(record: ExportRecordEntity) : Long

    @Update
    suspend fun updateExport(record: ExportRecordEntity)

    /**
     * This is a hard delete by primary key, so nothing of the removed export reaches
     * getExportsSince.
     */
    @Delete
    suspend fun deleteExport(record: ExportRecordEntity)

    /**
     * Newest export first.
     */
    @Query("SELECT * FROM export_records ORDER BY exportedAt DESC")
    suspend fun getExports() : List<ExportRecordEntity>

    /**
     * Uses the same newest-first order as getExports.
     */
    @Query("SELECT * FROM export_records WHERE updatedAt > :since ORDER BY exportedAt DESC")
    suspend fun getExportsSince(since: Long) : List<ExportRecordEntity>

    @Query("UPDATE export_records SET uuid = :newUuid, updatedAt = :updatedAt WHERE id = :id")
    suspend fun fixExportUuid(id: Int, newUuid: String, updatedAt: Long)

    @Query("SELECT * FROM export_records WHERE uuid = :uuid LIMIT 1")
    suspend fun findExportByUuid(uuid: String) : ExportRecordEntity?

    @Query("SELECT * FROM field_configs WHERE projectId = :projectId ORDER BY sortOrder")
    suspend fun getFieldConfigs(projectId: Int) : List<FieldConfigEntity>

    /**
     * Rows come grouped by project, in sortOrder within each project.
     */
    @Query("SELECT * FROM field_configs WHERE updatedAt > :since ORDER BY projectId, sortOrder")
    suspend fun getFieldConfigsSince(since: Long) : List<FieldConfigEntity>

    /**
     * On a key conflict, REPLACE deletes the existing row and inserts config whole, so no column
     * of the old row survives.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertFieldConfig(config: FieldConfigEntity)

    @Update
    suspend fun updateFieldConfig(config: FieldConfigEntity)

    /**
     * Hard delete, so the removal never appears in getFieldConfigsSince.
     */
    @Delete
    suspend fun deleteFieldConfig(config: FieldConfigEntity)

    @Query("UPDATE field_configs SET uuid = :newUuid, updatedAt = :updatedAt WHERE id = :id")
    suspend fun fixFieldConfigUuid(id: Int, newUuid: String, updatedAt: Long)

    @Query("SELECT * FROM field_configs WHERE uuid = :uuid LIMIT 1")
    suspend fun findFieldConfigByUuid(uuid: String) : FieldConfigEntity?

    @Query("UPDATE photo_records SET syncState = 'SYNCED' WHERE uuid = :uuid")
    suspend fun markMediaSynced(uuid: String)

    /**
     * No filter at all: soft-deleted nodes from every project are returned.
     */
    @Query("SELECT * FROM category_nodes")
    suspend fun getAllNodesForSync() : List<CategoryNodeEntity>

    @Query("SELECT * FROM projects")
    suspend fun getAllProjectsForSync() : List<ProjectEntity>

    /**
     * Returns every log, soft-deleted ones included, across all nodes.
     */
    @Query("SELECT * FROM log_records")
    suspend fun getAllLogsForSync() : List<LogRecordEntity>

    /**
     * These wipes ignore deletedAt and write no updatedAt, so no *Since query can report what they
     * removed.
     */
    @Query("DELETE FROM photo_records")
    suspend fun deleteAllPhotos()

    @Query("DELETE FROM log_records")
    suspend fun deleteAllLogs()

    @Query("DELETE FROM export_records")
    suspend fun deleteAllExports()

    @Query("DELETE FROM field_configs")
    suspend fun deleteAllFieldConfigs()

    @Query("DELETE FROM category_nodes")
    suspend fun deleteAllNodes()

    @Query("DELETE FROM projects")
    suspend fun deleteAllProjects()
}
