package com.privevia.app.sync

import android.content.Context
import com.privevia.app.util.SafeStorage
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// This file is one part of a larger class. It holds the remote-change import
// routine, which applies each kind of change in order, tallies the results,
// and then downloads the media files that are still missing locally.
// Members used here and declared in other parts:
//   private suspend fun ensureDefaultProject(projectName: String): Int
//   private suspend fun applyProject(change: ProjectChange): Boolean
//   private suspend fun applyNode(change: CategoryNodeChange, defaultProjectId: Int): Boolean
//   private suspend fun applyLog(change: LogRecordChange): Boolean
//   private suspend fun applyMedia(change: MediaRecordChange, target: String): Boolean
//   private suspend fun applyFieldConfig(change: FieldConfigChange, defaultProjectId: Int): Boolean
//   private suspend fun applyExport(change: ExportRecordChange): Boolean
//   private fun mediaTargetPath(change: MediaRecordChange): String
//   private fun sortNodeChangesTopologically(nodes: List<CategoryNodeChange>): List<CategoryNodeChange>
//   private class ApplyResult(applied: Int, failed: Int, downloaded: Int, liveLogs: Int, photos: Int, videos: Int)
//   abstract class SyncStatus
//   class DownloadingFiles(index: Int, total: Int) : SyncStatus()
class SyncService(private val context: Context) {
    private var status: SyncStatus? = null

    private suspend fun applyRemoteChanges(changes: ChangeSet, client: SyncClient, mode: String, projectName: String): ApplyResult = withContext(Dispatchers.IO) {
        // The default project is created or looked up first because node and field-config changes
        // below are applied against its id.
        val defaultProjectId = ensureDefaultProject(projectName)
        var applied = 0; var failed = 0; var downloaded = 0; var liveLogs = 0; var livePhotos = 0; var liveVideos = 0
        // The order is fixed: projects, then nodes, logs, media, field configs and exports.
        // Entries with an empty uuid are skipped and counted as neither applied nor failed.
        changes.projects.filter { it.uuid.isNotEmpty() }.forEach { if (applyProject(it)) applied += 1 else failed += 1 }
        // Nodes are applied in the order returned by sortNodeChangesTopologically, not the order
        // received.
        sortNodeChangesTopologically(changes.categoryNodes).filter { it.uuid.isNotEmpty() }.forEach { if (applyNode(it, defaultProjectId)) applied += 1 else failed += 1 }
        changes.logRecords.filter { it.uuid.isNotEmpty() }.forEach {
            if (applyLog(it)) {
                applied += 1
                // Applied deletions count toward applied but not toward liveLogs.
                if (it.deletedAt == null) liveLogs += 1
            } else {
                failed += 1
            }
        }

        val mediaToDownload = mutableListOf<Triple<String, String, String>>()
        changes.photoRecords.filter { it.uuid.isNotEmpty() }.forEach { change ->
            val targetPath = mediaTargetPath(change)
            if (applyMedia(change, targetPath)) {
                applied += 1
                if (change.deletedAt == null) {
                    // Any mediaType other than VIDEO, in any letter case, counts as a photo and is
                    // downloaded as image/jpeg.
                    if (change.mediaType.equals("VIDEO", ignoreCase = true)) liveVideos += 1 else livePhotos += 1
                    val existingUri = SafeStorage.resolveUri(context, targetPath)
                    // A download is queued only when nothing resolves at the target path, so files
                    // already present are not fetched again.
                    if (existingUri == null) {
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

        // Downloads start after every record is applied. Status is 1-based, so three files report
        // 1/3, 2/3 and 3/3.
        mediaToDownload.forEachIndexed { index, (uuid, targetPath, mime) ->
            status = SyncStatus.DownloadingFiles(index + 1, mediaToDownload.size)
            // For example, "a/b/c.jpg" splits into folder "a/b" and name "c.jpg".
            val outputFile = targetPath.substringBeforeLast('/')
            val outputName = targetPath.substringAfterLast('/')
            val docUri = SafeStorage.createFile(context, outputFile, outputName, mime)
            val output = SafeStorage.openOutputStream(context, docUri)
            // A stream that cannot be opened and a failed download both add to the same failed
            // count as rejected changes.
            if (output == null) {
                failed += 1
            } else {
                // use closes the stream even if downloadMedia throws.
                val ok = output.use { client.downloadMedia(uuid, it) }
                if (ok) downloaded += 1 else failed += 1
            }
        }

        ApplyResult(applied, failed, downloaded, liveLogs, livePhotos, liveVideos)
    }

}
