/*
 * Wraps a single DAO and adds the app's rules on top: seeding a default project with four
 * top-level category nodes and a fixed set of field configs, stamping UUIDs and updatedAt on
 * writes, and soft-deleting nodes, photos and logs. loadState is the entry point: it seeds
 * defaults through ensureDefaultData, backfills blank UUIDs, then reads every table into one
 * LoadedData snapshot. Nodes form a tree through parentId, and sortOrder comes from the sibling
 * count at insert or move time. saveNodeLog keeps new logs to one record per node per local
 * calendar day by merging them into that day's existing row.
 */
package com.privevia.app.data

class FieldLogRepository(
    private val dao: FieldLogDao,
) {
    /**
     * Returns the default project's id, creating the project if it is absent, and is safe to call
     * repeatedly because nodes and field configs are seeded only when none exist.
     */
    suspend fun ensureDefaultData(): Int {
        val now = System.currentTimeMillis()
        val existing = dao.findProject(DEFAULT_PROJECT_NAME)

        val projectId = if (existing != null) {
            existing.id
        } else {
            val project = ProjectEntity(
                name = DEFAULT_PROJECT_NAME,
                createdAt = now,
                uuid = java.util.UUID.randomUUID().toString(),
                updatedAt = now,
            )
            // The DAO returns the new row id as a Long, which is narrowed to Int to match the
            // entity ids.
            dao.insertProject(project).toInt()
        }

        if (dao.countNodes(projectId) == 0) {
            // Each node's list index becomes its sortOrder, 0 to 3, and all of them are roots
            // because parentId is null.
            listOf("现场总览", "设备", "施工", "问题整改").forEachIndexed { index, name ->
                dao.insertNode(
                    CategoryNodeEntity(
                        projectId = projectId,
                        parentId = null,
                        name = name,
                        sortOrder = index,
                        createdAt = now,
                        updatedAt = now,
                        uuid = java.util.UUID.randomUUID().toString(),
                    ),
                )
            }
        }

        // Runs for an existing project too, so a project that was found without configs still gets
        // them.
        ensureFieldConfigs(projectId)

        return projectId
    }

    /**
     * Seeding runs before the UUID backfill, so rows created by the seeding go through the same
     * pass.
     */
    suspend fun loadState(): LoadedData {
        val projectId = ensureDefaultData()

        // 自动修复缺失的 UUID
        fixMissingUuids()

        return LoadedData(
            projectId = projectId,
            nodes = dao.getNodes(projectId),
            photos = dao.getPhotos(),
            logs = dao.getLogs(),
            exports = dao.getExports(),
            fieldConfigs = dao.getFieldConfigs(projectId),
            deletedPhotos = dao.getDeletedPhotos(),
        )
    }

    /**
     * Walks each of the six tables through its since-0 query and gives any row with an empty uuid
     * a fresh random one, with all rows sharing the same updated time.
     */
    suspend fun fixMissingUuids() {
        val now = System.currentTimeMillis()
        dao.getProjectsSince(0).forEach { if (it.uuid.isEmpty()) dao.fixProjectUuid(it.id, java.util.UUID.randomUUID().toString(), now) }
        dao.getNodesSince(0).forEach { if (it.uuid.isEmpty()) dao.fixNodeUuid(it.id, java.util.UUID.randomUUID().toString(), now) }
        dao.getPhotosSince(0).forEach { if (it.uuid.isEmpty()) dao.fixPhotoUuid(it.id, java.util.UUID.randomUUID().toString(), now) }
        dao.getLogsSince(0).forEach { if (it.uuid.isEmpty()) dao.fixLogUuid(it.id, java.util.UUID.randomUUID().toString(), now) }
        dao.getFieldConfigsSince(0).forEach { if (it.uuid.isEmpty()) dao.fixFieldConfigUuid(it.id, java.util.UUID.randomUUID().toString(), now) }
        dao.getExportsSince(0).forEach { if (it.uuid.isEmpty()) dao.fixExportUuid(it.id, java.util.UUID.randomUUID().toString(), now) }
    }

    /**
     * Returns only a total row count across the six tables, not the rows; for example, 2 nodes and
     * 3 photos changed gives 5.
     */
    suspend fun getAllChangesSince(since: Long): Int {
        return dao.getProjectsSince(since).size + dao.getNodesSince(since).size +
            dao.getPhotosSince(since).size + dao.getLogsSince(since).size +
            dao.getFieldConfigsSince(since).size + dao.getExportsSince(since).size
    }

    suspend fun addNode(projectId: Int, parentId: Int?, name: String): Int {
        val now = System.currentTimeMillis()
        // The sibling count becomes the new node's sortOrder, so it lands last: with three
        // siblings ordered 0 to 2 it gets 3.
        val orderIndex = dao.countSiblings(projectId, parentId)
        return dao.insertNode(
            CategoryNodeEntity(
                projectId = projectId,
                parentId = parentId,
                name = name.trim(),
                sortOrder = orderIndex,
                createdAt = now,
                updatedAt = now,
                uuid = java.util.UUID.randomUUID().toString(),
            ),
        ).toInt()
    }

    suspend fun renameNode(node: CategoryNodeEntity, name: String) {
        dao.updateNode(node.copy(name = name.trim(), updatedAt = System.currentTimeMillis()))
    }

    suspend fun getNodeLogForToday(nodeId: Int): LogRecordEntity? {
        // Builds the half-open window from local midnight today to the next midnight; Calendar.add
        // rolls over months and years correctly.
        val cal = java.util.Calendar.getInstance()
        cal.set(java.util.Calendar.HOUR_OF_DAY, 0)
        cal.set(java.util.Calendar.MINUTE, 0)
        cal.set(java.util.Calendar.SECOND, 0)
        cal.set(java.util.Calendar.MILLISECOND, 0)
        val startOfDay = cal.timeInMillis
        cal.add(java.util.Calendar.DATE, 1)
        val endOfDay = cal.timeInMillis
        return dao.getNodeLogForDate(nodeId, startOfDay, endOfDay)
    }

    suspend fun moveNode(node: CategoryNodeEntity, newParentId: Int?) {
        // The node is appended after its new siblings; the sortOrders of the siblings it leaves
        // are not renumbered.
        val orderIndex = dao.countSiblings(node.projectId, newParentId)
        dao.updateNode(
            node.copy(
                parentId = newParentId,
                sortOrder = orderIndex,
                updatedAt = System.currentTimeMillis(),
            )
        )
    }

    /**
     * Refuses the delete and returns false, leaving the node untouched, if it has any children,
     * photos or logs; only a leaf with no content is soft-deleted.
     */
    suspend fun deleteNode(nodeId: Int): Boolean {
        val childrenCount = dao.countChildren(nodeId)
        if (childrenCount > 0) return false

        val photoCount = dao.countPhotos(nodeId)
        if (photoCount > 0) return false

        // 检查节点是否有关联的日志记录
        val logCount = dao.countLogs(nodeId)
        if (logCount > 0) return false

        dao.softDeleteNode(nodeId, System.currentTimeMillis())
        return true
    }

    suspend fun saveNodeLog(log: LogRecordEntity): Int {
        // 查询当天的模板记录
        val today = java.util.Calendar.getInstance()
        // The day window comes from the log's eventTime, not the current time, so a backdated
        // entry merges into that date's record.
        today.timeInMillis = log.eventTime
        today.set(java.util.Calendar.HOUR_OF_DAY, 0)
        today.set(java.util.Calendar.MINUTE, 0)
        today.set(java.util.Calendar.SECOND, 0)
        today.set(java.util.Calendar.MILLISECOND, 0)
        val startOfDay = today.timeInMillis
        today.add(java.util.Calendar.DATE, 1)
        val endOfDay = today.timeInMillis

        val existingLog = dao.getNodeLogForDate(log.nodeId, startOfDay, endOfDay)

        // A new log (id 0) that matches a same-day record updates that record and returns its id,
        // a new log with no match is inserted, and a log with an id is updated in place.
        return if (log.id == 0) {
            if (existingLog != null) {
                // 已存在当天记录，更新而不是插入
                val finalLog = if (log.uuid.isEmpty()) log.copy(id = existingLog.id, uuid = existingLog.uuid.ifEmpty { java.util.UUID.randomUUID().toString() }, updatedAt = System.currentTimeMillis()) else log.copy(id = existingLog.id, updatedAt = System.currentTimeMillis())
                dao.updateLog(finalLog)
                existingLog.id
            } else {
                // Inserted logs always get a fresh uuid, even if the caller supplied one.
                val finalLog = log.copy(uuid = java.util.UUID.randomUUID().toString(), updatedAt = System.currentTimeMillis())
                dao.insertLog(finalLog).toInt()
            }
        } else {
            val finalLog = if (log.uuid.isEmpty()) log.copy(uuid = java.util.UUID.randomUUID().toString(), updatedAt = System.currentTimeMillis()) else log.copy(updatedAt = System.currentTimeMillis())
            dao.updateLog(finalLog)
            log.id
        }
    }

    /**
     * Pairs of field key and Chinese display label; a pair's position in the list becomes its
     * sortOrder.
     */
    private val defaultFieldKeys = listOf(
        "locationText" to "地点",
        "event" to "事件",
        "people" to "人物",
        "notes" to "备注",
        "deviceName" to "设备名称",
        "model" to "型号",
        "technicalParameters" to "技术参数",
        "capacity" to "产能",
        "motorVoltage" to "电机电压",
        "ratedPower" to "额定功率",
        "ratedCurrent" to "额定电流",
        "motorSpeed" to "电机转速",
        "pressure" to "压力",
        "ratio" to "速比",
    )

    suspend fun ensureFieldConfigs(projectId: Int) {
        val existing = dao.getFieldConfigs(projectId)
        // Seeding is all or nothing: a project with even one config receives none of the missing
        // defaults.
        if (existing.isNotEmpty()) return
        defaultFieldKeys.forEachIndexed { index, (key, label) ->
            dao.upsertFieldConfig(
                FieldConfigEntity(projectId = projectId, fieldKey = key, displayName = label, sortOrder = index,
                    uuid = java.util.UUID.randomUUID().toString(), updatedAt = System.currentTimeMillis()),
            )
        }
    }

    suspend fun getAllFieldConfigs(projectId: Int): List<FieldConfigEntity> {
        return dao.getFieldConfigs(projectId)
    }

    suspend fun insertPhoto(photo: PhotoRecordEntity): Int {
        // A supplied uuid is kept; updatedAt is always refreshed.
        val finalPhoto = if (photo.uuid.isEmpty()) photo.copy(uuid = java.util.UUID.randomUUID().toString(), updatedAt = System.currentTimeMillis()) else photo.copy(updatedAt = System.currentTimeMillis())
        return dao.insertPhoto(finalPhoto).toInt()
    }

    suspend fun markAsSynced(mediaUuid: String) {
        dao.markMediaSynced(mediaUuid)
    }

    suspend fun updatePhoto(photo: PhotoRecordEntity) {
        // Every edit resets syncState to LOCAL, which undoes any earlier synced mark on the photo.
        dao.updatePhoto(photo.copy(updatedAt = System.currentTimeMillis(), syncState = "LOCAL"))
    }

    suspend fun deletePhoto(photo: PhotoRecordEntity) {
        dao.softDeletePhoto(photo.id, System.currentTimeMillis())
    }

    suspend fun getExpiredDeletedPhotos(cutoff: Long): List<PhotoRecordEntity> {
        return dao.getExpiredDeletedPhotos(cutoff)
    }

    /**
     * Restores the photo under the given nodeId, which need not be the node it was deleted from.
     */
    suspend fun restorePhoto(photo: PhotoRecordEntity, nodeId: Int) {
        dao.restorePhoto(photo.id, nodeId, System.currentTimeMillis())
    }

    suspend fun permanentlyDeletePhoto(photo: PhotoRecordEntity) {
        dao.permanentlyDeletePhoto(photo.id)
    }

    suspend fun deleteLog(log: LogRecordEntity) {
        dao.softDeleteLog(log.id, System.currentTimeMillis())
    }

    suspend fun deleteExport(export: ExportRecordEntity) {
        dao.deleteExport(export)
    }

    suspend fun updateFieldConfigs(configs: List<FieldConfigEntity>) {
        // List position overwrites sortOrder, so callers reorder fields by passing the list in
        // display order.
        configs.forEachIndexed { index, config ->
            dao.upsertFieldConfig(config.copy(sortOrder = index))
        }
    }

    /**
     * These are hard deletes, ordered so that photos, logs, exports and configs go before the
     * nodes and projects they point to through nodeId and projectId.
     */
    suspend fun clearAllData() {
        dao.deleteAllPhotos()
        dao.deleteAllLogs()
        dao.deleteAllExports()
        dao.deleteAllFieldConfigs()
        dao.deleteAllNodes()
        dao.deleteAllProjects()
    }
}
