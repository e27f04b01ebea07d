package com.privevia.app.sync

import android.content.Context
import com.privevia.app.data.FieldLogDao
import com.privevia.app.data.PhotoRecordEntity
import com.privevia.app.util.SafeStorage
import java.io.IOException
import kotlinx.coroutines.delay

// 同步服务（安卓客户端）
class SyncService(
    private val dao: FieldLogDao,
    private val syncState: SyncState,
    private val context: Context
) {
    private var status: SyncStatus = SyncStatus.Idle

    suspend fun syncToServer(projectName: String, mode: String) {
        val ip = syncState.getServerIp()
        if (ip.isEmpty()) {
            status = SyncStatus.Error("请先连接到服务器"); return
        }

        syncState.syncMode = mode

        val batchId = UuidGenerator.generate()
        try {
            val client = SyncClient(ip, syncState.getServerPort(), syncState.getTrustToken())
            val diffBuilder = DiffBuilder(dao)

            // Only the exact string "full" resends everything from 0; any other mode is
            // incremental from the stored cursor.
            val since = if (mode == "full") 0L else syncState.lastSyncTime

            status = SyncStatus.SyncingRecords("正在计算变更...")

            // Build changes
            var changes = diffBuilder.buildAllChanges(
                lastSyncTime = since,
                projectName = projectName,
                deviceId = syncState.deviceId,
                syncMode = mode,
                deviceName = deviceName()
            )
            // The same batchId goes on every media upload and on the finish request.
            changes = changes.copy(batchId = batchId)

            // Deleted records are left out, and media whose type is neither PHOTO nor VIDEO are
            // counted in neither total.
            val logCount = changes.changes.logRecords.count { it.deletedAt == null }
            val photoCount = changes.changes.photoRecords.count { it.deletedAt == null && it.mediaType == "PHOTO" }
            val videoCount = changes.changes.photoRecords.count { it.deletedAt == null && it.mediaType == "VIDEO" }

            status = SyncStatus.SyncingRecords("正在上传数据库变更...")

            // 1. Send metadata
            val response = client.sendChanges(changes)

            if (!response.success) {
                // The reason is the error text, else the first conflict's reason, else "unknown".
                val errorMsg = response.error.ifEmpty {
                    if (response.conflicts.isNotEmpty()) response.conflicts.first().reason else "unknown"
                }
                status = SyncStatus.Error("Server error: $errorMsg")
                return
            }

            // 2. Server returns which media files to upload
            val mediaNeeded = response.mediaUuidsNeeded
            var uploaded = 0
            var skippedFiles = 0
            var notFoundFiles = 0
            val uploadedUuids = mutableListOf<String>()
            var photoMap: Map<String, PhotoRecordEntity> = emptyMap()

            if (mediaNeeded.isNotEmpty()) {
                val allPhotos = dao.getPhotosSince(since)
                photoMap = allPhotos.associateBy { it.uuid }

                // Requested UUIDs absent from photoMap are passed over without being counted as
                // skipped or not found.
                mediaNeeded.forEach { uuid ->
                    val photo = photoMap[uuid] ?: return@forEach
                    val uri = SafeStorage.resolveUri(context, photo.filePath) ?: run { notFoundFiles++; return@forEach }

                    val relativePath = extractRelativePath(photo.filePath, photo.fileName, photo.mediaType)

                    // Skipped or missing files do not advance the counter, so a number can repeat.
                    status = SyncStatus.UploadingFiles(uploaded + 1, mediaNeeded.size)
                    try {
                        val stream = SafeStorage.openInputStream(context, uri)
                        val ok = if (stream != null) {
                            client.uploadMedia(
                                uuid = uuid,
                                inputStream = stream,
                                fileName = photo.fileName,
                                mediaType = photo.mediaType,
                                relativePath = relativePath,
                                batchId = batchId
                            )
                        } else false
                        if (ok) { uploaded++; uploadedUuids.add(uuid) }
                        else {
                            // 失败后等待 200ms 重试一次
                            delay(200)
                            // The first stream may already be partly read, so the retry opens a
                            // new one.
                            val retryStream = SafeStorage.openInputStream(context, uri)
                            val retryOk = if (retryStream != null) {
                                client.uploadMedia(
                                    uuid = uuid,
                                    inputStream = retryStream,
                                    fileName = photo.fileName,
                                    mediaType = photo.mediaType,
                                    relativePath = relativePath,
                                    batchId = batchId
                                )
                            } else false
                            if (retryOk) { uploaded++; uploadedUuids.add(uuid) }
                            else skippedFiles++
                        }
                    } catch (e: IOException) {
                        // I/O error: count as skipped and pause before the next file
                        skippedFiles++
                        delay(500)
                    }

                    // Not-found files return earlier and skip this pause.
                    delay(100) // 每文件间隔 100ms
                }
            }

            // One timestamp is shared by every repair in this run.
            val ts = System.currentTimeMillis()

            // 3. Mark uploaded media as synced and stamp uploaded photos that still have updatedAt=0
            uploadedUuids.forEach { uuid ->
                dao.markMediaSynced(uuid)
                val photo = photoMap[uuid] ?: return@forEach
                // Only uploaded photos are stamped here, while logs and nodes below are stamped
                // whether or not any media was sent.
                if (photo.updatedAt == 0L) dao.fixPhotoUuid(photo.id, photo.uuid, ts)
            }
            // 修复所有 updatedAt=0 的 log UUID
            dao.getLogsSince(since).forEach { log ->
                if (log.uuid.isNotEmpty() && log.updatedAt == 0L) {
                    dao.fixLogUuid(log.id, log.uuid, ts)
                }
            }
            // 修复所有 updatedAt=0 的 node UUID
            dao.getNodesSince(since).forEach { node ->
                if (node.uuid.isNotEmpty() && node.updatedAt == 0L) {
                    dao.fixNodeUuid(node.id, node.uuid, ts)
                }
            }

            // The cursor comes from the server's clock, not the device's, and is saved even when
            // some files were skipped or missing.
            syncState.lastSyncTime = response.lastSyncTime

            // Re-stamp requested media that was not uploaded
            if (skippedFiles > 0 || notFoundFiles > 0) {
                // Stamped only after lastSyncTime is saved, so requested media that never arrived
                // get a fresh updatedAt; the +1 keeps it strictly later than ts even in the same
                // millisecond.
                val newTs = System.currentTimeMillis() + 1
                mediaNeeded.forEach { uuid ->
                    if (uuid in uploadedUuids) {} else {
                        val p = photoMap[uuid] ?: return@forEach
                        dao.fixPhotoUuid(p.id, p.uuid, newTs)
                    }
                }
            }

            // 4. Finish sync (failures are ignored)
            runCatching {
                val finish = FinishSyncRequest(
                    batchId = batchId, deviceId = syncState.deviceId, deviceName = deviceName(),
                    syncMode = mode, filesUploaded = uploaded, filesSkipped = skippedFiles,
                    filesNotFound = notFoundFiles, totalFilesChecked = mediaNeeded.size
                )
                // A failed finish call leaves the status as Complete.
                client.finishSync(finish)
            }

            status = SyncStatus.Complete(
                response.accepted,
                response.conflicts.size,
                "Records accepted ${response.accepted}, uploaded $uploaded, skipped $skippedFiles, notFound $notFoundFiles",
                logCount,
                photoCount,
                videoCount
            )

        } catch (e: Exception) {
            // Any exception before the cursor is saved leaves lastSyncTime unchanged.
            status = SyncStatus.Error("同步失败: ${e.message}")
        }
    }

}
