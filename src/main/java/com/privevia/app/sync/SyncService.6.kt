package com.privevia.app.sync

import com.privevia.app.data.ExportRecordEntity
import com.privevia.app.data.FieldConfigEntity
import com.privevia.app.data.FieldLogDao
import com.privevia.app.data.PhotoRecordEntity
import java.io.File

class SyncService(
    private val dao: FieldLogDao
) {
    private suspend fun applyMedia(change: MediaRecordChange, target: String): Boolean {
        // Without the owning node the record is not applied and false is returned.
        val node = dao.findNodeByUuid(change.nodeUuid) ?: return false
        // An unknown or missing log uuid leaves logId null rather than failing.
        val logId = change.logUuid?.let { dao.findLogByUuid(it)?.id }
        val local = dao.findPhotoByUuid(change.uuid)
        if (local == null) {
            // A deletion for a record never seen locally counts as applied, and no row is stored.
            if (change.deletedAt != null) return true // 已删除且本地无记录，忽略
            dao.insertPhoto(PhotoRecordEntity(
                nodeId = node.id, logId = logId,
                relativePath = target, fileName = change.fileName,
                capturedAt = change.capturedAt,
                latitude = change.latitude,
                longitude = change.longitude,
                locationText = change.locationText,
                remark = change.remark,
                mediaType = change.mediaType,
                compressedPath = change.compressedPath,
                uuid = change.uuid,
                updatedAt = change.updatedAt,
                deletedAt = change.deletedAt,
                syncStatus = "SYNCED"))
            return true
        }
        // A newer local row is kept, and false is returned.
        if (!remoteWins(change.updatedAt, change.deletedAt, local.updatedAt)) return false
        dao.updatePhoto(local.copy(
            nodeId = node.id, logId = logId,
            relativePath = target, fileName = change.fileName,
            capturedAt = change.capturedAt,
            latitude = change.latitude,
            longitude = change.longitude,
            locationText = change.locationText,
            remark = change.remark,
            mediaType = change.mediaType,
            compressedPath = change.compressedPath,
            updatedAt = change.updatedAt, deletedAt = change.deletedAt,
            syncStatus = "SYNCED"))
        return true
    }

    private suspend fun applyFieldConfig(change: FieldConfigChange, defaultProjectId: Int): Boolean {
        // An empty or unknown project uuid falls back to defaultProjectId.
        val remoteProject = change.projectUuid.takeIf { it.isNotEmpty() }?.let { uuid ->
            dao.findProjectByUuid(uuid)?.id
        } ?: defaultProjectId
        val local = dao.findFieldConfigByUuid(change.uuid)
        if (local == null) {
            // A deleted config with no local row is still stored, keeping its deletedAt.
            dao.upsertFieldConfig(FieldConfigEntity(
                projectId = remoteProject,
                fieldKey = change.fieldKey,
                displayName = change.displayName,
                sortOrder = change.sortOrder,
                uuid = change.uuid,
                updatedAt = change.updatedAt,
                deletedAt = change.deletedAt))
            return true
        }
        if (!remoteWins(change.updatedAt, change.deletedAt, local.updatedAt)) return false
        dao.updateFieldConfig(local.copy(
            projectId = remoteProject, fieldKey = change.fieldKey,
            displayName = change.displayName, sortOrder = change.sortOrder,
            updatedAt = change.updatedAt, deletedAt = change.deletedAt))
        return true
    }

    private suspend fun applyExport(change: ExportRecordChange): Boolean {
        val local = dao.findExportByUuid(change.uuid)
        if (local == null) {
            if (change.deletedAt != null) return true
            dao.insertExport(ExportRecordEntity(
                exportedAt = change.exportedAt, exportPath = change.exportPath,
                status = change.status, uuid = change.uuid,
                updatedAt = change.updatedAt, deletedAt = change.deletedAt))
            return true
        }
        if (!remoteWins(change.updatedAt, change.deletedAt, local.updatedAt)) return false
        dao.updateExport(local.copy(exportedAt = change.exportedAt,
            exportPath = change.exportPath, status = change.status,
            updatedAt = change.updatedAt, deletedAt = change.deletedAt))
        return true
    }

    /** 远端赢条件。同 updatedAt 时远端胜，作为 tie-breaker。 */
    private fun remoteWins(remoteUpdatedAt: Long, remoteDeletedAt: Long?, localUpdatedAt: Long): Boolean {
        // A deletion counts as the remote change time, so remote updatedAt 100 with deletedAt 150
        // beats local 120. A local updatedAt of zero or less always loses.
        val remoteEffective = remoteDeletedAt ?: remoteUpdatedAt
        return localUpdatedAt <= 0 || remoteEffective >= localUpdatedAt
    }

    private fun mediaTargetPath(change: MediaRecordChange): String {
        return normalizeRelativePath(change.relativePath, change.mediaType, change.fileName)
    }

    // Falls back to "photos/<name>" or "videos/<name>" unless the given path is a safe relative path
    // inside a folder that ends with the file name.
    private fun normalizeRelativePath(relativePath: String, mediaType: String, fileName: String): String {
        // Only the last path segment of the file name is kept, so "a/b/x.jpg" becomes "x.jpg". A
        // blank name becomes "media.bin".
        val safeName = File(fileName.ifBlank { "media.bin" }).name
        // Backslashes become slashes and leading slashes are dropped, so "\photos\x.jpg" becomes
        // "photos/x.jpg".
        val normalized = relativePath.replace("\\", "/").trimStart('/')
        if (normalized.isBlank() || normalized.contains("..") || File(normalized).isAbsolute) {
            return "${if (mediaType.equals("VIDEO", true)) "videos" else "photos"}/$safeName"
        }
        // The path must end with the file name, ignoring case.
        if (!normalized.endsWith(safeName, ignoreCase = true)) {
            return "${if (mediaType.equals("VIDEO", true)) "videos" else "photos"}/$safeName"
        }
        // A bare file name with no folder still gets the media-type folder.
        return if (!normalized.contains('/')) "${if (mediaType.equals("VIDEO", true)) "videos" else "photos"}/$safeName" else normalized
    }

    // Orders the changes so that a parent node present in the list comes before its children.
    private fun sortNodeChangesTopologically(nodes: List<CategoryNodeChange>): List<CategoryNodeChange> {
        val byUuid = nodes.associateBy { it.uuid }
        val sorted = mutableListOf<CategoryNodeChange>()
        val visited = mutableSetOf<String>()
        val inProgress = mutableSetOf<String>()

        fun visit(node: CategoryNodeChange) {
            // A uuid already on the current path returns at once, so a parent cycle ends instead
            // of recursing forever.
            if (node.uuid in visited || !inProgress.add(node.uuid)) return
            val parentUuid = node.parentUuid
            if (parentUuid != null) {
                // A parent outside this list is skipped, and the child is placed by list order
                // alone.
                byUuid[parentUuid]?.let { visit(it) }
            }
            visited += node.uuid
            sorted += node
        }
        nodes.forEach { visit(it) }
        return sorted
    }
}
