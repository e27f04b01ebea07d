/*
 * Turns local database rows changed after a given timestamp into one SyncRequest for upload.
 * buildAllChanges reads each record kind from FieldLogDao, drops rows without a uuid, and rewrites
 * local integer node ids as node uuids using a map built from every node. Category nodes are
 * reordered so parents come before their children. Media file paths are reduced to relative paths
 * by extractRelativePath.
 */
package com.privevia.app.sync

import com.privevia.app.data.CategoryNodeEntity
import com.privevia.app.data.FieldLogDao

class DiffBuilder(private val dao: FieldLogDao) {

    /**
     * All six change lists share the same since cutoff. mode and deviceName are copied into the
     * request unchanged.
     */
    suspend fun buildAllChanges(
        since: Long,
        projectName: String,
        deviceId: String,
        mode: String = "incremental",
        deviceName: String = ""
    ): SyncRequest {
        val changedNodes = dao.getNodesSince(since)
        // Every node is loaded, not only changed ones, because a changed child, photo or log can
        // point at a node that did not change and still needs its uuid.
        val allNodes = dao.getAllNodesForSync()
        val changedPhotos = dao.getPhotosSince(since)
        val changedLogs = dao.getLogsSince(since)
        val changedProjects = dao.getProjectsSince(since)
        val changedConfigs = dao.getFieldConfigsSince(since)
        val changedExports = dao.getExportsSince(since)

        // Maps local id to uuid; a later lookup with an unknown id gives null.
        val nodeIdToUuid = allNodes.associate { it.id to it.uuid }

        // Rows with an empty uuid are skipped in every record kind below.
        val projects = changedProjects
            .filter { it.uuid.isNotEmpty() }
            .map { ProjectChange(it.uuid, it.name, it.createdAt, it.updatedAt, it.deletedAt) }

        // Sorting happens before the uuid filter, so the kept nodes keep the parent-first order.
        val categoryNodes = sortNodesTopologically(changedNodes)
            .filter { it.uuid.isNotEmpty() }
            .map {
                CategoryNodeChange(
                    uuid = it.uuid,
                    parentUuid = it.parentId?.let { pid -> nodeIdToUuid[pid] },
                    name = it.name,
                    sortOrder = it.sortOrder,
                    createdAt = it.createdAt,
                    updatedAt = it.updatedAt,
                    deletedAt = it.deletedAt
                )
            }

        val mediaRecords = changedPhotos
            .filter { it.uuid.isNotEmpty() }
            .map {
                // An unmatched node id becomes an empty string rather than null.
                val nodeUuid = nodeIdToUuid[it.nodeId] ?: ""
                val relPath = extractRelativePath(it.filePath, it.fileName, it.mediaType)
                MediaRecordChange(
                    uuid = it.uuid,
                    nodeUuid = nodeUuid,
                    originalName = null,
                    fileName = it.fileName,
                    relativePath = relPath,
                    mediaType = it.mediaType,
                    capturedAt = it.capturedAt,
                    latitude = it.latitude,
                    longitude = it.longitude,
                    locationText = it.locationText,
                    remark = it.remark,
                    compressedPath = it.compressedPath,
                    updatedAt = it.updatedAt,
                    deletedAt = it.deletedAt
                )
            }

        val logRecords = changedLogs
            .filter { it.uuid.isNotEmpty() }
            .map {
                val nodeUuid = nodeIdToUuid[it.nodeId] ?: ""
                LogRecordChange(
                    uuid = it.uuid,
                    nodeUuid = nodeUuid,
                    eventTime = it.eventTime,
                    latitude = it.latitude,
                    longitude = it.longitude,
                    locationText = it.locationText,
                    event = it.event,
                    people = it.people,
                    notes = it.notes,
                    deviceName = it.deviceName,
                    model = it.model,
                    technicalParameters = it.technicalParameters,
                    capacity = it.capacity,
                    motorVoltage = it.motorVoltage,
                    ratedPower = it.ratedPower,
                    ratedCurrent = it.ratedCurrent,
                    motorSpeed = it.motorSpeed,
                    pressure = it.pressure,
                    ratio = it.ratio,
                    source = it.source,
                    updatedAt = it.updatedAt,
                    deletedAt = it.deletedAt
                )
            }

        val fieldConfigs = changedConfigs
            .filter { it.uuid.isNotEmpty() }
            .map {
                // projectUuid is always sent as an empty string here.
                FieldConfigChange(
                    uuid = it.uuid,
                    projectUuid = "",
                    fieldKey = it.fieldKey,
                    displayName = it.displayName,
                    sortOrder = it.sortOrder,
                    updatedAt = it.updatedAt,
                    deletedAt = it.deletedAt
                )
            }

        val exportRecords = changedExports
            .filter { it.uuid.isNotEmpty() }
            .map {
                ExportRecordChange(
                    uuid = it.uuid,
                    exportedAt = it.exportedAt,
                    exportPath = it.exportPath,
                    status = it.status,
                    updatedAt = it.updatedAt,
                    deletedAt = it.deletedAt
                )
            }

        // photoRecords receives every media record, videos included.
        val changes = ChangeSet(
            projects = projects,
            categoryNodes = categoryNodes,
            photoRecords = mediaRecords,
            logRecords = logRecords,
            fieldConfigs = fieldConfigs,
            exportRecords = exportRecords
        )

        return SyncRequest(
            deviceId = deviceId,
            deviceName = deviceName,
            projectName = projectName,
            mode = mode,
            changes = changes
        )
    }

    /**
     * Tries the rules in order and returns the first that applies.
     */
    private fun extractRelativePath(filePath: String, fileName: String, mediaType: String = "PHOTO"): String {
        // Backslashes are made into forward slashes so Windows-style paths match the markers.
        val normalized = filePath.replace("\\", "/")
        // A path already starting with photos/ or videos/ is taken as relative and returned whole.
        for (prefix in listOf("photos/", "videos/")) {
            if (normalized.startsWith(prefix, ignoreCase = true)) {
                return normalized
            }
        }
        for ((folder, shortName) in listOf("Photos" to "photos", "Videos" to "videos")) {
            val marker = "/DCIM/PriveVia/$folder/"
            // lastIndexOf picks the innermost marker. For example
            // "C:\x\DCIM\PriveVia\Photos\a\b.jpg" gives "photos/a/b.jpg".
            val idx = normalized.lastIndexOf(marker, ignoreCase = true)
            if (idx >= 0) {
                val relInner = normalized.substring(idx + marker.length)
                // A blank remainder, as when the path ends at the marker, falls through to the
                // generic folders.
                if (relInner.isNotBlank()) return "$shortName/$relInner"
            }
        }
        // The list order decides ties, not the position in the path: "/a/media/photos/x.jpg"
        // matches photos first and gives "photos/x.jpg".
        for (dir in listOf("photos", "videos", "compressed", "media")) {
            val marker = "/$dir/"
            val idx = normalized.lastIndexOf(marker, ignoreCase = true)
            // idx + 1 drops the leading slash but keeps the folder name, so "/sd/compressed/a.jpg"
            // gives "compressed/a.jpg".
            if (idx >= 0) return normalized.substring(idx + 1)
        }
        // A path with none of the markers but ending in the file name, such as "/x/y/a.jpg" with
        // file name "a.jpg", returns just "a.jpg".
        if (normalized.endsWith(fileName, ignoreCase = true)) {
            return fileName
        }
        // Only a path that does not end in the file name gets here. For example, VIDEO with file
        // name "b.mp4" gives "videos/b.mp4", and any other media type gives "photos/b.mp4".
        val defaultDir = if (mediaType.equals("VIDEO", ignoreCase = true)) "videos" else "photos"
        return "$defaultDir/$fileName"
    }

    // Orders nodes so that a parent present in the list always comes before its children.
    private fun sortNodesTopologically(nodes: List<CategoryNodeEntity>): List<CategoryNodeEntity> {
        val nodeIds = nodes.map { it.id }.toSet()
        val result = mutableListOf<CategoryNodeEntity>()
        val visited = mutableSetOf<Int>()
        val nodeMap = nodes.associateBy { it.id }

        // Recurses up the parent chain first, so for [child id 2 with parent 1, node id 1] the
        // result is [1, 2]. A parent that is not in the list is skipped, and the child is added
        // anyway.
        fun addWithParents(node: CategoryNodeEntity) {
            if (node.id in visited) return
            if (node.parentId != null && node.parentId in nodeIds) {
                val parent = nodeMap[node.parentId]
                if (parent != null) addWithParents(parent)
            }
            visited.add(node.id)
            result.add(node)
        }

        // visited keeps a node that is reached both directly and as an ancestor from being added
        // twice.
        nodes.forEach { addWithParents(it) }
        return result
    }
}
