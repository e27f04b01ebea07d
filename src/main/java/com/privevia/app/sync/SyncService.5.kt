package com.privevia.app.sync

import com.privevia.app.data.CategoryNodeEntity
import com.privevia.app.data.FieldLogDao
import com.privevia.app.data.LogRecordEntity
import com.privevia.app.data.ProjectEntity
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.first

data class SyncPushResult(
    val success: Boolean,
    val message: String,
    val acceptedCounts: Map<String, Int> = emptyMap()
)

data class SyncPullResult(
    val success: Boolean,
    val message: String,
    val duplicateCandidateCount: Int = 0
)

@Singleton
class SyncService @Inject constructor(
    private val dao: FieldLogDao,
    private val settingsRepository: SyncSettingsRepository,
    private val remoteApi: SupabaseRemoteApi
) {
    /**
     * Pushes rows changed since the last push. Any exception, including a device registration or
     * upload failure, becomes a failed result instead of propagating.
     */
    suspend fun syncNow(): SyncPushResult {
        val settings = settingsRepository.settings.first()
        if (!settings.isReady) {
            return SyncPushResult(false, "云端同步配置不完整，请先在设置中填写 Supabase 项目地址和 API Key")
        }
        val deviceId = settingsRepository.getOrCreateDeviceId()
        val deviceName = settingsRepository.getConfig().deviceName
        try {
            if (!remoteApi.ensureDevice(settings, deviceId, deviceName)) {
                return SyncPushResult(false, "设备注册失败，请检查 Supabase API Key 权限")
            }
            val payload = buildUpload(deviceId)
            val result = remoteApi.uploadChanges(settings, deviceId, payload)
            return if (result.success) {
                // The push watermark advances only after the server accepts the upload. A failed
                // or thrown attempt leaves it unchanged, so the same rows are sent again next
                // time.
                settingsRepository.markUploaded()
                // An empty payload is still uploaded and counts as success. Only the message
                // differs.
                val hasContent = payload.projects.isNotEmpty() || payload.nodes.isNotEmpty() || payload.logs.isNotEmpty()
                val message = if (hasContent) {
                    "同步成功：项目 ${result.project}，节点 ${result.node}，记录 ${result.log}"
                } else {
                    "同步成功：暂无本地新增内容"
                }
                // Keys are "project", "node" and "log", matching the counts the server reported.
                SyncPushResult(true, message, mapOf("project" to result.project, "node" to result.node, "log" to result.log))
            } else {
                SyncPushResult(false, "同步失败：云端没有接受上传内容")
            }
        } catch (error: Exception) {
            return SyncPushResult(false, "同步失败：${error.message ?: "未知错误"}")
        }
    }

    suspend fun pullFromCloud(): SyncPullResult {
        val settings = settingsRepository.settings.first()
        if (!settings.isReady) {
            return SyncPullResult(false, "云端拉取配置不完整，请先在设置中填写 Supabase 项目地址和 API Key")
        }
        return try {
            // A null lastPullAt asks for the full remote set on every pull. The updatedAt
            // comparison in each apply step is what decides whether rows are skipped.
            val bundle = remoteApi.downloadChanges(settings, lastPullAt = null)
            val summary = applyDownload(bundle)
            // The pull is marked only after every change has been applied. If applying throws, the
            // pull is not recorded.
            settingsRepository.markPulled()
            SyncPullResult(
                success = true,
                message = "拉取完成：项目 ${summary.projects}，节点 ${summary.nodes}，记录 ${summary.logs}；跳过旧版本 ${summary.skipped}",
                duplicateCandidateCount = summary.duplicateCandidates
            )
        } catch (error: Exception) {
            SyncPullResult(false, "拉取失败：${error.message ?: "未知错误"}")
        }
    }

    private suspend fun buildUpload(deviceId: String): SyncUploadRequest {
        val lastPushAt = settingsRepository.getLastPushAt()
        // The comparison is strict, so a row whose updatedAt equals the stored push time is not
        // sent again. Projects include soft-deleted rows so deletions reach the server.
        val dirtyProjects = dao.getAllProjectsForSync(includeDeleted = true).filter { it.updatedAt > lastPushAt }
        val dirtyNodes = dao.getAllNodesForSync().filter { it.updatedAt > lastPushAt }
        val dirtyLogs = dao.getAllLogsForSync().filter { it.updatedAt > lastPushAt }
        // These lookups cover only rows changed since the last push.
        val nodeById = dirtyNodes.associateBy { it.id }
        val projectById = dirtyProjects.associateBy { it.id }
        return SyncUploadRequest(
            deviceId = deviceId,
            projects = dirtyProjects.map {
                ProjectChange(
                    uuid = it.uuid,
                    name = it.name,
                    createdAt = it.createdAt,
                    updatedAt = it.updatedAt,
                    deletedAt = it.deletedAt
                )
            },
            nodes = dirtyNodes.map {
                // When the project or parent is not in the changed set, its local numeric id is
                // sent as text in place of a uuid.
                CategoryNodeChange(
                    uuid = it.uuid,
                    projectUuid = projectById[it.projectId]?.uuid ?: it.projectId.toString(),
                    parentUuid = it.parentId?.let { parentId -> nodeById[parentId]?.uuid ?: parentId.toString() },
                    name = it.name,
                    sortOrder = it.sortOrder,
                    createdAt = it.createdAt,
                    updatedAt = it.updatedAt,
                    deletedAt = it.deletedAt
                )
            },
            logs = dirtyLogs.map {
                // When the node is not in the changed set, its local numeric id is sent as text in
                // place of a uuid.
                LogRecordChange(
                    uuid = it.uuid,
                    nodeUuid = nodeById[it.nodeId]?.uuid ?: it.nodeId.toString(),
                    eventTime = it.eventTime,
                    latitude = it.latitude,
                    longitude = it.longitude,
                    locationText = it.locationText,
                    event = it.event,
                    people = it.people,
                    notes = it.notes,
                    technicalParameters = it.technicalParameters,
                    capacity = it.capacity,
                    motorVoltage = it.motorVoltage,
                    ratedPower = it.ratedPower,
                    ratedCurrent = it.ratedCurrent,
                    motorSpeed = it.motorSpeed,
                    pressure = it.pressure,
                    ratio = it.ratio,
                    deviceName = it.deviceName,
                    model = it.model,
                    source = it.source,
                    createdAt = it.createdAt,
                    updatedAt = it.updatedAt,
                    deletedAt = it.deletedAt
                )
            }
        )
    }

    /**
     * Returns a local project id. An existing project is reused before a new one is created, so
     * repeated pulls never add extra default projects.
     */
    private suspend fun ensureDefaultProject(projectName: String): Int {
        // Prefer the named project, otherwise fall back to any existing project.
        val existing = dao.findProject(projectName) ?: dao.getAllProjectsForSync().firstOrNull()
        if (existing != null) {
            return existing.id
        }
        val now = System.currentTimeMillis()
        return dao.insertProject(
            ProjectEntity(
                name = projectName,
                createdAt = now,
                uuid = UuidGenerator.generate(),
                updatedAt = now
            )
        ).toInt()
    }

    private suspend fun applyProject(change: ProjectChange): Boolean {
        val existing = dao.findProjectByUuid(change.uuid)
        if (existing == null) {
            // Nothing to insert for a remote record that is already deleted.
            if (change.deletedAt != null) {
                return true
            }
            dao.insertProject(
                ProjectEntity(
                    name = change.name,
                    createdAt = change.createdAt,
                    uuid = change.uuid,
                    updatedAt = change.updatedAt,
                    deletedAt = change.deletedAt
                )
            )
            return true
        }
        // False means the local row is kept. The pull summary's skipped count reflects this.
        if (!remoteWins(change.updatedAt, change.deletedAt, existing.updatedAt)) {
            return false
        }
        dao.updateProject(
            existing.copy(
                name = change.name,
                createdAt = change.createdAt,
                updatedAt = change.updatedAt,
                deletedAt = change.deletedAt
            )
        )
        return true
    }

    private suspend fun applyNode(change: CategoryNodeChange, defaultProjectId: Int): Boolean {
        // The parent is looked up before the node itself. A parent that is not yet stored locally
        // gives a null parentId, which stores the node without a parent.
        val parentId = change.parentUuid?.let { parentUuid -> dao.findNodeByUuid(parentUuid)?.id }
        val existing = dao.findNodeByUuid(change.uuid)
        if (existing == null) {
            if (change.deletedAt != null) {
                return true
            }
            // New nodes are attached to the default project. Nothing from the remote change is
            // used to pick the project.
            dao.insertNode(
                CategoryNodeEntity(
                    projectId = defaultProjectId,
                    parentId = parentId,
                    name = change.name,
                    sortOrder = change.sortOrder,
                    createdAt = change.createdAt,
                    updatedAt = change.updatedAt,
                    uuid = change.uuid,
                    deletedAt = change.deletedAt
                )
            )
            return true
        }
        if (!remoteWins(change.updatedAt, change.deletedAt, existing.updatedAt)) {
            return false
        }
        // The update keeps the existing projectId and createdAt. Only structure, name, order and
        // timestamps come from the remote change.
        dao.updateNode(
            existing.copy(
                parentId = parentId,
                name = change.name,
                sortOrder = change.sortOrder,
                updatedAt = change.updatedAt,
                deletedAt = change.deletedAt
            )
        )
        return true
    }

    /**
     * Returns false both when the node is missing and when the local row is newer.
     */
    private suspend fun applyLog(change: LogRecordChange): Boolean {
        // A log whose node is unknown locally cannot be applied yet.
        val node = dao.findNodeByUuid(change.nodeUuid) ?: return false
        val nodeId = node.id
        val existing = dao.findLogByUuid(change.uuid)
        // A remote tombstone for a log that was never stored locally is treated as applied, and
        // nothing is inserted.
        if (existing == null) {
            if (change.deletedAt != null) {
                return true
            }
            dao.insertLog(
                LogRecordEntity(
                    nodeId = nodeId,
                    eventTime = change.eventTime,
                    latitude = change.latitude,
                    longitude = change.longitude,
                    locationText = change.locationText,
                    event = change.event,
                    people = change.people,
                    notes = change.notes,
                    deviceName = change.deviceName,
                    model = change.model,
                    technicalParameters = change.technicalParameters,
                    capacity = change.capacity,
                    motorVoltage = change.motorVoltage,
                    ratedPower = change.ratedPower,
                    ratedCurrent = change.ratedCurrent,
                    motorSpeed = change.motorSpeed,
                    pressure = change.pressure,
                    ratio = change.ratio,
                    source = change.source,
                    uuid = change.uuid,
                    updatedAt = change.updatedAt,
                    deletedAt = change.deletedAt
                )
            )
            return true
        }
        if (!remoteWins(change.updatedAt, change.deletedAt, existing.updatedAt)) {
            return false
        }
        dao.updateLog(
            existing.copy(
                nodeId = nodeId,
                eventTime = change.eventTime,
                latitude = change.latitude,
                longitude = change.longitude,
                locationText = change.locationText,
                event = change.event,
                people = change.people,
                notes = change.notes,
                deviceName = change.deviceName,
                model = change.model,
                technicalParameters = change.technicalParameters,
                capacity = change.capacity,
                motorVoltage = change.motorVoltage,
                ratedPower = change.ratedPower,
                ratedCurrent = change.ratedCurrent,
                motorSpeed = change.motorSpeed,
                pressure = change.pressure,
                ratio = change.ratio,
                source = change.source,
                updatedAt = change.updatedAt,
                deletedAt = change.deletedAt
            )
        )
        return true
    }

}
