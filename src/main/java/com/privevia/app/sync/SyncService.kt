/*
 * Moves project, category-node, log and media records between the local database and two remote
 * peers. The first is a LAN sync server reached through SyncClient, using the IP, port and trust
 * token stored in SyncState. The second is a Supabase backend reached through SupabaseRemoteApi,
 * using settings from SyncSettingsRepository. The LAN push sends a change set built since a
 * watermark, uploads only the media the server asks for, then stamps local rows. The pulls apply
 * records parent-first through the apply helpers, which share the remoteWins rule. Progress is
 * published by overwriting the status property, and watermarks are kept in SyncState and the
 * settings repository.
 */
package com.privevia.app.sync

import android.content.Context
import android.os.Build
import com.privevia.app.data.CategoryNodeEntity
import com.privevia.app.data.DEFAULT_PROJECT_NAME
import com.privevia.app.data.ExportRecordEntity
import com.privevia.app.data.FieldConfigEntity
import com.privevia.app.data.FieldLogDao
import com.privevia.app.data.LogRecordEntity
import com.privevia.app.data.PhotoRecordEntity
import com.privevia.app.data.ProjectEntity
import com.privevia.app.util.SafeStorage
import java.io.File
import java.io.IOException
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withContext

/**
 * Returned by syncNow. On success acceptedCounts has the keys "project", "node" and "log" taken
 * from the server result; on any failure it stays empty.
 */
data class SyncPushResult(
    val success: Boolean,
    val message: String,
    val acceptedCounts: Map<String, Int> = emptyMap()
)

/**
 * Returned by pullFromCloud. duplicateCandidateCount is the node count computed by applyDownload,
 * and it is 0 on failure.
 */
data class SyncPullResult(
    val success: Boolean,
    val message: String,
    val duplicateCandidateCount: Int = 0
)

/**
 * Sync service: coordinates sync between the local database and the sync server.
 */
// 同步服务（安卓客户端）
@Singleton
class SyncService @Inject constructor(
    private val dao: FieldLogDao,
    private val syncState: SyncState,
    private val context: Context,
    private val settingsRepository: SyncSettingsRepository,
    private val remoteApi: SupabaseRemoteApi
) {

    // ── Result types ──

    data class PreSyncScanResult(
        val missingFiles: Int = 0,
        val pendingUploads: Int = 0,
        val totalMedia: Int = 0,
        val hasIssues: Boolean = false
    )

    /**
     * Tallies from applyRemoteChanges. skipped receives the failed count, and syncFromServer shows
     * it as the conflict count. logCount, photoCount and videoCount count only applied records
     * that are not tombstones.
     */
    private data class ApplyResult(
        val accepted: Int = 0,
        val skipped: Int = 0,
        val downloadedFiles: Int = 0,
        val logCount: Int = 0,
        val photoCount: Int = 0,
        val videoCount: Int = 0
    )

    /**
     * Stages a caller can read from status. Each flow overwrites the value as it moves on, so only
     * the latest stage is ever visible.
     */
    sealed class SyncStatus {
        data object Idle : SyncStatus()
        data object Connecting : SyncStatus()
        /**
         * current is one more than the number of files uploaded so far, and total is the number of
         * files the server requested.
         */
        data class UploadingFiles(val current: Int, val total: Int) : SyncStatus()
        /**
         * current is the 1-based position in the download queue, and total is the queue length.
         */
        data class DownloadingFiles(val current: Int, val total: Int) : SyncStatus()
        data class SyncingRecords(val progress: String) : SyncStatus()
        /**
         * After a push, accepted and conflicts come from the server response. After a pull they
         * hold the applied and skipped counts. The three counts exclude deleted records.
         */
        data class Complete(
            val accepted: Int,
            val conflicts: Int,
            val detail: String = "",
            val logCount: Int = 0,
            val photoCount: Int = 0,
            val videoCount: Int = 0
        ) : SyncStatus()
        /**
         * Any flow that sets Error returns straight away, and syncBidirectional tests for this
         * type to decide whether to pull.
         */
        data class Error(val message: String) : SyncStatus()
    }

    /**
     * 从文件路径提取相对路径
     * 支持各种格式：
     * - photos/file.jpg
     * - content://...
     * - /sdcard/DCIM/PriveVia/Photos/file.jpg
     */
    private fun extractRelativePath(filePath: String, fileName: String = "", mediaType: String = ""): String {
        // Backslashes become forward slashes first, so Windows-style paths match the folder
        // markers below.
        val normalized = filePath.replace("\\", "/")
        // 已经是相对路径格式
        if (normalized.startsWith("photos/", ignoreCase = true) ||
            normalized.startsWith("videos/", ignoreCase = true)) {
            // A path that is already relative, such as "photos/a.jpg" or "Videos/x.mp4", is
            // returned unchanged, including its letter case.
            return normalized
        }
        // 尝试从 PriveVia 目录名提取
        for ((dirName, relativeDir) in listOf("Photos" to "photos", "Videos" to "videos")) {
            // Photos is tried before Videos. The matched folder is rewritten to its lowercase
            // relative name.
            val priveViaDir = "/DCIM/PriveVia/$dirName/"
            // lastIndexOf picks the deepest match, so "/sdcard/DCIM/PriveVia/Photos/a.jpg" becomes
            // "photos/a.jpg" even if an outer folder has the same name.
            val priveViaIdx = normalized.lastIndexOf(priveViaDir, ignoreCase = true)
            if (priveViaIdx >= 0) {
                val after = normalized.substring(priveViaIdx + priveViaDir.length)
                // A path that ends right at the folder, such as ".../DCIM/PriveVia/Photos/",
                // leaves nothing after the marker and falls through to the next strategy.
                if (after.isNotBlank()) {
                    return "$relativeDir/$after"
                }
            }
        }
        // 尝试从绝对路径中提取相对路径
        val standardDirs = listOf("photos", "videos", "compressed", "media")
        // The folders are tried in list order, and the first one found wins.
        // "/x/media/photos/a.jpg" gives "photos/a.jpg" because photos is checked before media, and
        // "/data/compressed/a.jpg" gives "compressed/a.jpg".
        for (dir in standardDirs) {
            val markerSlash = "/" + dir + "/"
            val idx = normalized.lastIndexOf(markerSlash, ignoreCase = true)
            if (idx >= 0) {
                // The +1 skips the leading slash of the marker, so the result starts with the
                // folder name.
                return normalized.substring(idx + 1)
            }
        }
        // Content URI 或其他格式中包含文件名
        if (normalized.endsWith(fileName, ignoreCase = true)) {
            return fileName
        }
        // 最后尝试：根据 MediaType 推断目录
        val inferredDir = when {
            // Only mediaType "VIDEO", in any letter case, selects videos; every other value,
            // including an empty one, selects photos.
            mediaType.equals("VIDEO", ignoreCase = true) -> "videos"
            else -> "photos"
        }
        return "$inferredDir/$fileName"
    }



    /**
     * Reads and writes SyncState on every access, so there is no cached copy held in this class.
     */
    var autoBackupEnabled: Boolean
        get() = syncState.autoBackupEnabled
        set(value) { syncState.autoBackupEnabled = value }

    val savedServerIp: String get() = syncState.serverIp
    val savedServerPort: Int get() = syncState.serverPort
    /**
     * Both the IP and the trust token must be non-blank. syncToServer and syncFromServer check
     * only that the IP is non-empty.
     */
    val hasTrustedComputer: Boolean
        get() = syncState.serverIp.isNotBlank() && syncState.trustToken.isNotBlank()

    /**
     * User-facing text that shows the stored address when a trusted computer exists, and otherwise
     * a prompt to search for and select one.
     */
    val trustedComputerStatus: String
        get() = if (hasTrustedComputer) {
            "已信任电脑：${syncState.serverIp}:${syncState.serverPort}"
        } else {
            "尚未信任电脑，请先搜索并选择电脑。"
        }

    /**
     * Probes the server and remembers it only when the probe succeeds. When trustToken is null,
     * the stored token is used for the probe and left unchanged.
     */
    suspend fun connect(ip: String, port: Int = 18520, trustToken: String? = null): Boolean {
        status = SyncStatus.Connecting
        // An explicit token takes precedence over the stored one for this probe only.
        val client = SyncClient(ip, port, trustToken ?: syncState.trustToken)
        return try {
            val ok = client.checkStatus()
            if (ok) {
                // The address is saved only after checkStatus returns true, so a failed probe
                // keeps the previously saved server.
                syncState.serverIp = ip
                syncState.serverPort = port
                // A null or blank token never overwrites the stored token.
                if (!trustToken.isNullOrBlank()) {
                    syncState.trustToken = trustToken
                }
                // Success returns status to Idle, not Complete, because no data has moved yet.
                status = SyncStatus.Idle
                true
            } else { status = SyncStatus.Error("无法连接到服务器 $ip:$port"); false }
        } catch (e: Exception) {
            // Exceptions become an Error status and a false result rather than propagating to the
            // caller.
            status = SyncStatus.Error("连接失败: ${e.message}"); false
        }
    }

    // Counts photos not yet synced and photos whose file can no longer be resolved.
    suspend fun scanBeforeSync(): PreSyncScanResult = withContext(Dispatchers.IO) {
        // Runs on the IO dispatcher. A photo with an empty filePath is never counted as missing.
        // pendingUploads counts only rows whose syncState is exactly "LOCAL".
        val allPhotos = dao.getPhotos()
        val localPhotos = allPhotos.filter { it.syncState == "LOCAL" }
        val missingCount = allPhotos.count { photo ->
            photo.filePath.isNotEmpty() && SafeStorage.resolveUri(context, photo.filePath) == null
        }
        // hasIssues is true when at least one file is missing or at least one photo is still
        // pending upload.
        PreSyncScanResult(
            missingFiles = missingCount,
            pendingUploads = localPhotos.size,
            totalMedia = allPhotos.size,
            hasIssues = missingCount > 0 || localPhotos.isNotEmpty(),
        )
    }

    /**
     * Pushes to the LAN server. Mode "full" diffs from time 0; any other string diffs from
     * lastSyncTime. Media travel after the metadata, and only for the uuids the server asks for.
     */
    suspend fun syncToServer(projectName: String = DEFAULT_PROJECT_NAME, mode: String) {
        val ip = syncState.serverIp
        // Without a saved IP the method sets Error and returns before touching the mode or the
        // network.
        if (ip.isEmpty()) {
            status = SyncStatus.Error("请先连接到服务器"); return
        }

        // The mode is stored before any network work, so a following syncFromServer uses it by
        // default even if this push fails.
        syncState.syncMode = mode

        // One id ties together the metadata request, every uploadMedia call and finishSync for
        // this push.
        val batchId = UuidGenerator.generate()
        try {
            val client = SyncClient(ip, syncState.serverPort, syncState.trustToken)
            val diffBuilder = DiffBuilder(dao)

            val since = if (mode == "full") 0L else syncState.lastSyncTime

            status = SyncStatus.SyncingRecords("正在计算变更...")

            // Build changes
            var changes = diffBuilder.buildAllChanges(
                since = since,
                projectName = projectName,
                deviceId = syncState.getDeviceId(),
                mode = mode,
                deviceName = deviceName()
            )
            // The change set is overwritten with batchId so the metadata carries the same id as
            // the uploads.
            changes = changes.copy(syncId = batchId)

            // These counts exclude tombstones and are reported only in the final Complete status.
            val logCount = changes.changes.logRecords.count { it.deletedAt == null }
            val photoCount = changes.changes.photoRecords.count { it.deletedAt == null && it.mediaType == "PHOTO" }
            val videoCount = changes.changes.photoRecords.count { it.deletedAt == null && it.mediaType == "VIDEO" }

            status = SyncStatus.SyncingRecords("正在上传数据库变更...")

            // 1. Send metadata
            val response = client.sendChanges(changes)

            // The message prefers the server error, then the first conflict reason, then
            // "unknown". lastSyncTime is not advanced, so a retry resends the same range.
            if (!response.success) {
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
                // photoMap is filled only when media are requested, and the stamping and
                // re-stamping steps below look up rows in it.
                val allPhotos = dao.getPhotosSince(since)
                photoMap = allPhotos.associateBy { it.uuid }

                mediaNeeded.forEach { uuid ->
                    val photo = photoMap[uuid] ?: return@forEach
                    // A path that no longer resolves counts as notFound, and no upload is tried.
                    val uri = SafeStorage.resolveUri(context, photo.filePath) ?: run { notFoundFiles++; return@forEach }

                    val relativePath = extractRelativePath(photo.filePath, photo.fileName, photo.mediaType)

                    // Progress is published before each attempt.
                    status = SyncStatus.UploadingFiles(uploaded + 1, mediaNeeded.size)
                    try {
                        // A null stream counts as a failed first attempt and leads to the retry
                        // below.
                        val stream = SafeStorage.openInputStream(context, uri)
                        val ok = if (stream != null) {
                            client.uploadMedia(
                                uuid = uuid,
                                input = stream,
                                fileName = photo.fileName,
                                mediaType = photo.mediaType,
                                relativePath = relativePath,
                                syncId = batchId
                            )
                        } else false
                        if (ok) { uploaded++; uploadedUuids.add(uuid) }
                        else {
                            // 失败后等待 200ms 重试一次
                            delay(200)
                            // The retry opens a fresh stream from the same uri, because the first
                            // one was already handed to uploadMedia. There is exactly one retry.
                            val retryStream = SafeStorage.openInputStream(context, uri)
                            val retryOk = if (retryStream != null) {
                                client.uploadMedia(
                                    uuid = uuid,
                                    input = retryStream,
                                    fileName = photo.fileName,
                                    mediaType = photo.mediaType,
                                    relativePath = relativePath,
                                    syncId = batchId
                                )
                            } else false
                            // An IOException from either attempt lands in the catch below. Any
                            // other exception escapes to the outer catch and ends the whole push
                            // with Error.
                            if (retryOk) { uploaded++; uploadedUuids.add(uuid) }
                            else skippedFiles++
                        }
                    } catch (e: IOException) {
                        // I/O error: count as skipped and pause before the next file
                        skippedFiles++
                        delay(500)
                    }

                    // The pause follows every requested file that reached the upload step, failed
                    // or not. Ten such files therefore add at least one second.
                    delay(100) // 每文件间隔 100ms
                }
            }

            // One timestamp is shared by every stamp written in this pass.
            val ts = System.currentTimeMillis()

            // 3. Mark uploaded media as synced and stamp uploaded photos that still have updatedAt=0
            uploadedUuids.forEach { uuid ->
                dao.markMediaSynced(uuid)
                val photo = photoMap[uuid] ?: return@forEach
                if (photo.updatedAt == 0L) dao.fixPhotoUuid(photo.id, photo.uuid, ts)
            }
            // 修复所有 updatedAt=0 的 log UUID
            dao.getLogsSince(since).forEach { log ->
                if (log.uuid.isNotEmpty() && log.updatedAt == 0L) {
                    // Only logs with a non-empty uuid are stamped. The rows are read with the same
                    // since as the diff.
                    dao.fixLogUuid(log.id, log.uuid, ts)
                }
            }
            // 修复所有 updatedAt=0 的 node UUID
            dao.getNodesSince(since).forEach { node ->
                if (node.uuid.isNotEmpty() && node.updatedAt == 0L) {
                    // Nodes follow the same rule as logs: a non-empty uuid and updatedAt still 0.
                    dao.fixNodeUuid(node.id, node.uuid, ts)
                }
            }

            // The watermark comes from the server response, not the device clock. It is written
            // only after the upload loop and the stamping steps finished without an exception.
            syncState.lastSyncTime = response.lastSyncTime

            // Re-stamp requested media that was not uploaded
            if (skippedFiles > 0 || notFoundFiles > 0) {
                // newTs is at least one millisecond later than ts, so photos re-stamped here carry
                // a newer updatedAt than the rows stamped above.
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
                // expected is the number of requested uuids. uploaded + skipped + notFound can be
                // lower when some requested uuids had no local row. A failure here is swallowed,
                // and the status still becomes Complete.
                val finish = FinishSyncRequest(
                    syncId = batchId, deviceId = syncState.getDeviceId(), deviceName = deviceName(),
                    mode = mode, uploaded = uploaded, skipped = skippedFiles,
                    notFound = notFoundFiles, expected = mediaNeeded.size
                )
                client.finishSync(finish)
            }

            // accepted and conflicts come from the server. The detail string summarises the file
            // outcomes of this push.
            status = SyncStatus.Complete(
                response.accepted,
                response.conflicts.size,
                "Records accepted ${response.accepted}, uploaded $uploaded, skipped $skippedFiles, notFound $notFoundFiles",
                logCount,
                photoCount,
                videoCount
            )

        } catch (e: Exception) {
            // Any exception ends the push with Error. The watermark moves only if the exception
            // happened after it was written.
            status = SyncStatus.Error("同步失败: ${e.message}")
        }
    }


    /**
     * Only this class sets the value. It is a plain property, so callers read it after a flow
     * returns or poll it while one runs.
     */
    var status: SyncStatus = SyncStatus.Idle
        private set

    /**
     * Records the current device time as the last automatic backup attempt in SyncState.
     */
    fun markAutoBackupAttemptNow() {
        syncState.lastAutoBackupAttempt = System.currentTimeMillis()
    }

    /**
     * Blank parts are dropped before joining. MANUFACTURER "M" and MODEL "X1" give "M X1"; if both
     * are blank the result is "Android".
     */
    private fun deviceName(): String =
        listOf(Build.MANUFACTURER, Build.MODEL)
            .filter { it.isNotBlank() }
            .joinToString(" ")
            .ifBlank { "Android" }

    /**
     * Pull changes from server (server -> phone).
     */
    suspend fun syncFromServer(
        projectName: String = DEFAULT_PROJECT_NAME,
        mode: String = syncState.syncMode
    ) {
        // ifEmpty is inline, so the return inside it exits syncFromServer after the Error status
        // is set.
        val ip = syncState.serverIp.ifEmpty {
            status = SyncStatus.Error("请先连接到服务器")
            return
        }

        // Stores the mode so later calls without an explicit mode reuse it.
        syncState.syncMode = mode

        try {
            val client = SyncClient(ip, syncState.serverPort, syncState.trustToken)
            // A full pull starts from the beginning; otherwise only changes since the last pull
            val since = if (mode == "full") 0L else syncState.lastPullTime

            status = SyncStatus.SyncingRecords("正在从电脑读取变更...")
            // since is 0 for a full pull; otherwise it is the last pull watermark.
            val response = client.fetchChanges(since, mode)

            // A failed response leaves lastPullTime unchanged, so the next pull asks for the same
            // range.
            if (!response.success) {
                status = SyncStatus.Error("电脑端同步失败: ${response.error.ifEmpty { "unknown" }}")
                return
            }

            status = SyncStatus.SyncingRecords("正在写入本地数据库...")
            // All database writes and file downloads finish before the watermark moves. If they
            // throw, the outer catch sets Error and the range is fetched again next time.
            val result = applyRemoteChanges(response.changes, client, mode, projectName)

            // The server timestamp is preferred. A timestamp of 0 or less falls back to the device
            // clock.
            syncState.lastPullTime = response.timestamp.takeIf { it > 0L } ?: System.currentTimeMillis()
            // The conflicts slot receives the skipped (failed) count.
            status = SyncStatus.Complete(
                result.accepted,
                result.skipped,
                "Downloaded ${result.downloadedFiles} files, skipped ${result.skipped}",
                result.logCount,
                result.photoCount,
                result.videoCount
            )
        } catch (e: Exception) {
            status = SyncStatus.Error("从电脑同步失败: ${e.message}")
        }
    }

    /**
     * Full sync: push local changes to server, then pull server changes to phone.
     */
    suspend fun syncBidirectional(
        projectName: String = DEFAULT_PROJECT_NAME,
        mode: String = syncState.syncMode
    ) {
        // Push first. The pull runs only when the push ended in a state other than Error, which
        // includes Complete.
        syncToServer(projectName, mode)
        if (status is SyncStatus.Error) return
        syncFromServer(projectName, mode)
    }


    /**
     * The order of the passes matters: projects, then nodes parent-first, then logs, media, field
     * configs and exports. Logs and media look up nodes by uuid, and media look up logs, so each
     * pass needs the earlier ones in place. File downloads run last, after all rows are written.
     */
    private suspend fun applyRemoteChanges(changes: ChangeSet, client: SyncClient, mode: String, projectName: String): ApplyResult = withContext(Dispatchers.IO) {
        // The default project is resolved first because new nodes and field configs without a
        // project need its id.
        val defaultProjectId = ensureDefaultProject(projectName)
        var applied = 0; var failed = 0; var downloaded = 0; var liveLogs = 0; var livePhotos = 0; var liveVideos = 0
        // Records with an empty uuid are dropped without being counted as applied or failed.
        changes.projects.filter { it.uuid.isNotEmpty() }.forEach { if (applyProject(it)) applied += 1 else failed += 1 }
        // The topological sort lets a child's parentUuid resolve to a parent row inserted earlier
        // in the same pass.
        sortNodeChangesTopologically(changes.categoryNodes).filter { it.uuid.isNotEmpty() }.forEach { if (applyNode(it, defaultProjectId)) applied += 1 else failed += 1 }
        changes.logRecords.filter { it.uuid.isNotEmpty() }.forEach {
            if (applyLog(it)) {
                applied += 1
                if (it.deletedAt == null) liveLogs += 1
            } else {
                failed += 1
            }
        }

        val mediaToDownload = mutableListOf<Triple<String, String, String>>()
        changes.photoRecords.filter { it.uuid.isNotEmpty() }.forEach { change ->
            val targetPath = mediaTargetPath(change)
            // applyMedia returns false when the node is unknown or the local row is newer; such
            // records are counted as failed and queue no download.
            if (applyMedia(change, targetPath)) {
                applied += 1
                if (change.deletedAt == null) {
                    if (change.mediaType.equals("VIDEO", ignoreCase = true)) liveVideos += 1 else livePhotos += 1
                    // A download is queued only for a live record whose target path does not yet
                    // resolve, so an existing file at that path is kept.
                    val existingUri = SafeStorage.resolveUri(context, targetPath)
                    if (existingUri == null) {
                        // The MIME type depends only on mediaType: VIDEO gives "video/mp4" and
                        // everything else gives "image/jpeg".
                        val mime = if (change.mediaType.equals("VIDEO", ignoreCase = true)) "video/mp4" else "image/jpeg"
                        mediaToDownload.add(Triple(change.uuid, targetPath, mime))
                    }
                }
            } else {
                failed += 1
            }
        }

        changes.fieldConfigs.filter { it.uuid.isNotEmpty() }.forEach { if (applyFieldConfig(it, defaultProjectId)) applied += 1 else failed += 1 }
        changes.exportRecords.filter { it.uuid.isNotEmpty() }.forEach { if (applyExport(it)) applied += 1 else failed += 1 }

        // A null output stream or a false result counts as failed, and the loop goes on. An
        // exception from a download propagates to syncFromServer.
        mediaToDownload.forEachIndexed { index, (uuid, targetPath, mime) ->
            status = SyncStatus.DownloadingFiles(index + 1, mediaToDownload.size)
            // Example: "photos/sub/a.jpg" splits into the folder "photos/sub" and the name
            // "a.jpg". Paths from normalizeRelativePath always contain a slash.
            val outputFile = targetPath.substringBeforeLast('/')
            val outputName = targetPath.substringAfterLast('/')
            val docUri = SafeStorage.createFile(context, outputFile, outputName, mime)
            val output = SafeStorage.openOutputStream(context, docUri)
            if (output == null) {
                failed += 1
            } else {
                // use closes the output stream after the download, whether it succeeds or throws.
                val ok = output.use { client.downloadMedia(uuid, it) }
                if (ok) downloaded += 1 else failed += 1
            }
        }

        // Positional order: failed becomes skipped, and the live counts fill the last three
        // fields.
        ApplyResult(applied, failed, downloaded, liveLogs, livePhotos, liveVideos)
    }

    /**
     * Pushes to Supabase. It reads the first settings value, registers the device, builds a
     * payload of rows changed since the last push, and uploads it. Every failure becomes a false
     * result rather than an exception.
     */
    suspend fun syncNow(): SyncPushResult {
        val settings = settingsRepository.settings.first()
        // Incomplete settings return early, before any device id is created or any network call is
        // made.
        if (!settings.isReady) {
            return SyncPushResult(false, "云端同步配置不完整，请先在设置中填写 Supabase 项目地址和 API Key")
        }
        val deviceId = settingsRepository.getOrCreateDeviceId()
        val deviceName = settingsRepository.getConfig().deviceName
        try {
            // Device registration must succeed before anything is uploaded.
            if (!remoteApi.ensureDevice(settings, deviceId, deviceName)) {
                return SyncPushResult(false, "设备注册失败，请检查 Supabase API Key 权限")
            }
            val payload = buildUpload(deviceId)
            val result = remoteApi.uploadChanges(settings, deviceId, payload)
            return if (result.success) {
                // markUploaded is called only when the upload succeeds.
                settingsRepository.markUploaded()
                // hasContent only chooses between the two success messages; the counts still come
                // from the server result.
                val hasContent = payload.projects.isNotEmpty() || payload.nodes.isNotEmpty() || payload.logs.isNotEmpty()
                val message = if (hasContent) {
                    "同步成功：项目 ${result.project}，节点 ${result.node}，记录 ${result.log}"
                } else {
                    "同步成功：暂无本地新增内容"
                }
                SyncPushResult(true, message, mapOf("project" to result.project, "node" to result.node, "log" to result.log))
            } else {
                SyncPushResult(false, "同步失败：云端没有接受上传内容")
            }
        } catch (error: Exception) {
            // A null exception message is replaced by a generic text.
            return SyncPushResult(false, "同步失败：${error.message ?: "未知错误"}")
        }
    }

    /**
     * Pulls from Supabase with lastPullAt = null rather than a stored watermark. applyDownload
     * relies on remoteWins to skip rows that are not newer.
     */
    suspend fun pullFromCloud(): SyncPullResult {
        val settings = settingsRepository.settings.first()
        if (!settings.isReady) {
            return SyncPullResult(false, "云端拉取配置不完整，请先在设置中填写 Supabase 项目地址和 API Key")
        }
        return try {
            val bundle = remoteApi.downloadChanges(settings, lastPullAt = null)
            val summary = applyDownload(bundle)
            // markPulled runs only after applyDownload returns without throwing.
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

    /**
     * The comparison is strict, so a row whose updatedAt equals lastPushAt is not included.
     */
    private suspend fun buildUpload(deviceId: String): SyncUploadRequest {
        val lastPushAt = settingsRepository.getLastPushAt()
        val dirtyProjects = dao.getAllProjectsForSync().filter { it.updatedAt > lastPushAt }
        val dirtyNodes = dao.getAllNodesForSync().filter { it.updatedAt > lastPushAt }
        val dirtyLogs = dao.getAllLogsForSync().filter { it.updatedAt > lastPushAt }
        // The map holds only changed nodes, so a parent or node lookup succeeds only when that
        // node is also in this upload.
        val nodeById = dirtyNodes.associateBy { it.id }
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
                // When the parent is not in the changed set, its local numeric id is sent as text
                // in place of a uuid.
                CategoryNodeChange(
                    uuid = it.uuid,
                    parentUuid = it.parentId?.let { parentId -> nodeById[parentId]?.uuid ?: parentId.toString() },
                    name = it.name,
                    sortOrder = it.sortOrder,
                    createdAt = it.createdAt,
                    updatedAt = it.updatedAt,
                    deletedAt = it.deletedAt
                )
            },
            logs = dirtyLogs.map {
                // As with parents, a log whose node did not change sends the node's numeric id as
                // text; node id 7 becomes "7".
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
                    updatedAt = it.updatedAt,
                    deletedAt = it.deletedAt
                )
            }
        )
    }

    /**
     * Counts reported by pullFromCloud. skipped covers projects, nodes and logs together.
     */
    private data class DownloadSummary(
        val projects: Int,
        val nodes: Int,
        val logs: Int,
        val skipped: Int,
        val duplicateCandidates: Int
    )

    /**
     * Applies projects, then nodes (parents first), then logs. A change that is not applied (the
     * local row is newer, or a log's node is unknown) counts as skipped. Duplicate candidates are
     * the nodes left with more than one live log on one calendar day.
     */
    private suspend fun applyDownload(bundle: SupabaseDownload): DownloadSummary {
        /**
         * One counter is shared by all three passes.
         */
        var skipped = 0
        /**
         * count sees true for an applied change. A change that is not applied increments skipped
         * through run and then counts as false.
         */
        val projects = bundle.projects.count { applyProject(it) || run { skipped++; false } }
        /**
         * The default project is resolved after the project pass, so projects just inserted are
         * visible to the lookup.
         */
        val defaultProjectId = ensureDefaultProject(DEFAULT_PROJECT_NAME)
        val nodes = sortNodeChangesTopologically(bundle.nodes).count { applyNode(it, defaultProjectId) || run { skipped++; false } }
        /**
         * Logs are applied after nodes, so a log can find a node inserted in the same download.
         */
        val logs = bundle.logs.count { applyLog(it) || run { skipped++; false } }
        /**
         * SimpleDateFormat formats in the device's default time zone, so the day boundaries follow
         * local time.
         */
        val day = java.text.SimpleDateFormat("yyyyMMdd", java.util.Locale.US)
        /**
         * The key is (nodeId, day). The result counts distinct nodes, not groups: a node with
         * repeats on three different days counts once.
         */
        val duplicates = dao.getLogs().groupBy { it.nodeId to day.format(java.util.Date(it.eventTime)) }
            .filterValues { it.size > 1 }.keys.map { it.first }.distinct().size
        return DownloadSummary(projects, nodes, logs, skipped, duplicates)
    }

    /**
     * Returns the named project, otherwise any project. A new project is inserted only when none
     * exists, and its Long row id is narrowed to Int.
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

    /**
     * A new uuid is inserted. An existing row is overwritten only when remoteWins allows it;
     * otherwise the method returns false so callers count a skip.
     */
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
        // An older remote change returns false, and callers count it as skipped or failed.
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
        // The parent is resolved before the node itself. An unknown parentUuid gives a null
        // parentId, which makes the node a root on insert and on update.
        val parentId = change.parentUuid?.let { parentUuid -> dao.findNodeByUuid(parentUuid)?.id }
        val existing = dao.findNodeByUuid(change.uuid)
        if (existing == null) {
            if (change.deletedAt != null) {
                return true
            }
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
        // Updates keep the existing projectId and createdAt but overwrite parentId, possibly with
        // null.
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

    private suspend fun applyLog(change: LogRecordChange): Boolean {
        // A log whose node is unknown locally cannot be applied yet.
        val node = dao.findNodeByUuid(change.nodeUuid) ?: return false
        // The log's node is stored by local id, so the same remote node uuid maps to whatever id
        // this device assigned.
        val nodeId = node.id
        // The same pattern as projects and nodes: skip remote tombstones with no local row,
        // otherwise compare with remoteWins.
        val existing = dao.findLogByUuid(change.uuid)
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
        // An update can move the log to another node, because nodeId is overwritten.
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

    private suspend fun applyMedia(change: MediaRecordChange, target: String): Boolean {
        // An unknown node rejects the media. An unknown or missing logUuid just leaves logId null.
        val node = dao.findNodeByUuid(change.nodeUuid) ?: return false
        val logId = change.logUuid?.let { dao.findLogByUuid(it)?.id }
        val local = dao.findPhotoByUuid(change.uuid)
        if (local == null) {
            if (change.deletedAt != null) return true // 已删除且本地无记录，忽略
            // New rows store the relative target path and syncState "SYNCED", so scanBeforeSync
            // does not count them as pending uploads.
            dao.insertPhoto(PhotoRecordEntity(
                nodeId = node.id, logId = logId,
                filePath = target, fileName = change.fileName,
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
                syncState = "SYNCED"))
            return true
        }
        if (!remoteWins(change.updatedAt, change.deletedAt, local.updatedAt)) return false
        // An update replaces filePath with the target path and marks the row SYNCED again.
        dao.updatePhoto(local.copy(
            nodeId = node.id, logId = logId,
            filePath = target, fileName = change.fileName,
            capturedAt = change.capturedAt,
            latitude = change.latitude,
            longitude = change.longitude,
            locationText = change.locationText,
            remark = change.remark,
            mediaType = change.mediaType,
            compressedPath = change.compressedPath,
            updatedAt = change.updatedAt, deletedAt = change.deletedAt,
            syncState = "SYNCED"))
        return true
    }

    private suspend fun applyFieldConfig(change: FieldConfigChange, defaultProjectId: Int): Boolean {
        // A projectUuid that is empty or unknown locally falls back to defaultProjectId.
        val remoteProject = change.projectUuid.takeIf { it.isNotEmpty() }?.let { uuid ->
            dao.findProjectByUuid(uuid)?.id
        } ?: defaultProjectId
        val local = dao.findFieldConfigByUuid(change.uuid)
        if (local == null) {
            // Unlike the other apply methods, a remote tombstone with no local row is still
            // written here through upsertFieldConfig.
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
        // Same last-writer rule as the other record types.
        if (!remoteWins(change.updatedAt, change.deletedAt, local.updatedAt)) return false
        dao.updateFieldConfig(local.copy(
            projectId = remoteProject, fieldKey = change.fieldKey,
            displayName = change.displayName, sortOrder = change.sortOrder,
            updatedAt = change.updatedAt, deletedAt = change.deletedAt))
        return true
    }

    private suspend fun applyExport(change: ExportRecordChange): Boolean {
        // Exports have no parent to resolve and are matched only by uuid.
        val local = dao.findExportByUuid(change.uuid)
        if (local == null) {
            if (change.deletedAt != null) return true
            dao.insertExport(ExportRecordEntity(
                exportedAt = change.exportedAt, exportPath = change.exportPath,
                status = change.status, uuid = change.uuid,
                updatedAt = change.updatedAt, deletedAt = change.deletedAt))
            return true
        }
        // Same last-writer rule as the other record types.
        if (!remoteWins(change.updatedAt, change.deletedAt, local.updatedAt)) return false
        dao.updateExport(local.copy(exportedAt = change.exportedAt,
            exportPath = change.exportPath, status = change.status,
            updatedAt = change.updatedAt, deletedAt = change.deletedAt))
        return true
    }

    /** 远端赢条件。同 updatedAt 时远端胜，作为 tie-breaker。 */
    private fun remoteWins(remoteUpdatedAt: Long, remoteDeletedAt: Long?, localUpdatedAt: Long): Boolean {
        // A deletion time replaces the update time. Example: local 1000, remote updated 900 and
        // deleted 1100 gives 1100 >= 1000, so the remote wins.
        val remoteEffective = remoteDeletedAt ?: remoteUpdatedAt
        // A local updatedAt of 0 or less always loses.
        return localUpdatedAt <= 0 || remoteEffective >= localUpdatedAt
    }

    private fun mediaTargetPath(change: MediaRecordChange): String {
        // Only the relative path, media type and file name decide where a pulled file goes.
        return normalizeRelativePath(change.relativePath, change.mediaType, change.fileName)
    }

    // Falls back to "photos/<name>" or "videos/<name>" unless the given path is a safe relative path
    // inside a folder that ends with the file name.
    private fun normalizeRelativePath(relativePath: String, mediaType: String, fileName: String): String {
        // File.name keeps only the last path part: "../x/a.jpg" becomes "a.jpg", and a blank name
        // becomes "media.bin".
        val safeName = File(fileName.ifBlank { "media.bin" }).name
        // Leading slashes are removed, so "/photos/a.jpg" becomes "photos/a.jpg" before the
        // absolute-path check.
        val normalized = relativePath.replace("\\", "/").trimStart('/')
        // Any ".." substring, even one inside a name like "a..b.jpg", forces the fallback folder.
        if (normalized.isBlank() || normalized.contains("..") || File(normalized).isAbsolute) {
            return "${if (mediaType.equals("VIDEO", true)) "videos" else "photos"}/$safeName"
        }
        // The path must end with the file name, ignoring case: "photos/b.jpg" with fileName
        // "a.jpg" becomes "photos/a.jpg".
        if (!normalized.endsWith(safeName, ignoreCase = true)) {
            return "${if (mediaType.equals("VIDEO", true)) "videos" else "photos"}/$safeName"
        }
        // A bare name such as "a.jpg" goes under the type folder, while "videos/trip/v.mp4" is
        // kept as given.
        return if (!normalized.contains('/')) "${if (mediaType.equals("VIDEO", true)) "videos" else "photos"}/$safeName" else normalized
    }

    // Orders the changes so that a parent node present in the list comes before its children.
    private fun sortNodeChangesTopologically(nodes: List<CategoryNodeChange>): List<CategoryNodeChange> {
        // If uuids repeat, the map keeps the last change, but each repeat is still visited once
        // through the uuid guard.
        val byUuid = nodes.associateBy { it.uuid }
        val sorted = mutableListOf<CategoryNodeChange>()
        val visited = mutableSetOf<String>()
        val inProgress = mutableSetOf<String>()

        fun visit(node: CategoryNodeChange) {
            // A node that is already emitted or still being visited returns at once, so a parent
            // cycle such as A→B→A ends the recursion instead of looping.
            if (node.uuid in visited || !inProgress.add(node.uuid)) return
            val parentUuid = node.parentUuid
            if (parentUuid != null) {
                // A parent that is not in the list is ignored, and the child is emitted as it is.
                // Example: [C with parent P, P] gives [P, C].
                byUuid[parentUuid]?.let { visit(it) }
            }
            visited += node.uuid
            sorted += node
        }
        // Nodes without a parent relation keep their input order.
        nodes.forEach { visit(it) }
        return sorted
    }
}
